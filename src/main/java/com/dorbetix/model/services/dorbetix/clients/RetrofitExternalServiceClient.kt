/*
 * Builds a Retrofit instance for the external status-page API and hands out its APIStatusService;
 * the instance is created once, in the constructor, and reused for every call.
 */
package com.dorbetix.model.services.dorbetix.clients

import android.content.Context

import com.dorbetix.model.services.dorbetix.endpoints.APIStatusService

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitExternalServiceClient(
        private val config: RNServiceConfig,
        context: Context
)  : ExternalServiceClient {
    /**
     * Initialized during construction, so a malformed base URL makes Retrofit throw when the
     * client is built rather than on first use.
     */
    private val retrofit: Retrofit = makeBaseRetrofit(context)

    /**
     * Each call creates a new service proxy over the shared Retrofit instance.
     */
    override fun apiStatusService(): APIStatusService =
            retrofit.create(APIStatusService::class.java)

    private fun makeBaseRetrofit(context: Context): Retrofit {
        val builder = Retrofit.Builder()
        // This base URL is separate from config.baseURL (the setting dorbetix.statuspage.url
        // points it elsewhere). It has no auth or header interceptors.
        return builder.baseUrl(System.getProperty("dorbetix.statuspage.url") ?: "https://api.statuspage.io/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().apply {
                    // Both timeouts are 30 seconds, the same as the main service client.
                    readTimeout(30, TimeUnit.SECONDS)
                    connectTimeout(30, TimeUnit.SECONDS)
                    // An instrumentation interceptor is added only when the config returns one for
                    // this context.
                    config.instrumentationInterceptor(context)?.let { interceptor -> addInterceptor(interceptor) }
                }.build())
                .build()
    }
}
