/*
 * Builds a Retrofit client for a fixed publish host and gives subclasses a PubNubService proxy to
 * send through. Every request passes through the interceptor the caller supplies.
 */
package com.dorbetix.model.plugins

import io.reactivex.schedulers.Schedulers

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

const val sub = "YOUR_PUBNUB_SUBSCRIBE_KEY"
const val pub = ""

open class PubNubDebug(interceptor: Interceptor) {
    private val retrofit = Retrofit.Builder().apply {
        baseUrl("https://ps.pndsn.com")
        // Calls made through this adapter subscribe on the io scheduler by default, so they run
        // off the caller's thread.
        addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        addConverterFactory(GsonConverterFactory.create())
        client(OkHttpClient.Builder().apply {
            addInterceptor(interceptor)
        }.build())
    }.build()
    protected val publishService = retrofit.create(PubNubService::class.java)
}
