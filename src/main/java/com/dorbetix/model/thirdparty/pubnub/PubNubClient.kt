/*
 * Declares channel subscription as a JSON message stream, plus push registration for those
 * channels by device token.
 */
package com.dorbetix.model.thirdparty.pubnub

import com.google.gson.JsonElement

import io.reactivex.Observable

interface PubNubClient {

    fun subscribe(channel: String): Observable<JsonElement>

    fun unsubscribe(channel: String)

    fun listenToPushNotifications(token: String = "")

    fun stopListeningPushNotifications(token: String = "")
}
