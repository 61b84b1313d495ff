/*
 * Retrofit interface that POSTs a JSON body to a publish path built from the two key constants and
 * a channel name.
 */
package com.dorbetix.model.plugins

import com.google.gson.JsonObject

import io.reactivex.Completable

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface PubNubService {
    @POST("publish/$pub/$sub/0/{CHANNEL}/0?store=0&uuid=0000-IN-APP-PUBLISHER")
    fun sendMessage(
            @Path("CHANNEL") channel: String,
            @Body body: JsonObject): Completable
}
