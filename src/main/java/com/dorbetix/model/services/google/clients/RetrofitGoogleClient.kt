/*
 * Builds one Retrofit instance from the config's base URL, with Gson conversion, io-scheduled Rx
 * calls, 30-second timeouts and a key-appending interceptor. It then creates endpoint proxies from
 * that instance on demand.
 */
package com.dorbetix.model.services.google.clients

import com.dorbetix.model.services.GoogleInterceptor
import com.dorbetix.model.services.google.endpoints.DirectionsService
import com.dorbetix.model.services.google.endpoints.PlacesService

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitGoogleClient(config: GoogleServiceConfig) : GoogleClient {
    private fun googleRetrofit(config: GoogleServiceConfig): Retrofit = Retrofit.Builder().apply {
        // Retrofit rejects a base URL that does not end in a slash, so a bad config fails when
        // this object is constructed.
        baseUrl(config.googleURL())
        addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        addConverterFactory(GsonConverterFactory.create())
        client(OkHttpClient.Builder().apply {
            readTimeout(30, TimeUnit.SECONDS)
            connectTimeout(30, TimeUnit.SECONDS)
            addInterceptor(GoogleInterceptor("YOUR_GOOGLE_API_KEY"))
        }.build())
    }.build()

    private val retrofit = googleRetrofit(config)

    /**
     * Each call creates a new proxy, but every proxy shares the same Retrofit instance and OkHttp
     * client.
     */
    override fun directionsService(): DirectionsService = retrofit.create(DirectionsService::class.java)
    override fun placeService(): PlacesService = retrofit.create(PlacesService::class.java)
}
