/*
 * Adds device and customer headers to every outgoing request, taking user agent and device id from
 * the config and customer id and coordinates from its RNHeaderInfoCache side.
 */
package com.dorbetix.model.services.dorbetix.clients

import com.dorbetix.model.util.formatToDate

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val config: RNServiceConfig): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Formatted per request, so each call carries the time it was sent.
        val deviceTime = formatToDate(System.currentTimeMillis())
        val builder = request.newBuilder()
                .addHeader("User-Agent", config.userAgent)
                .addHeader("Device-ID", config.deviceId)
                .addHeader("Customer-ID", config.customerId)
                .addHeader("Lat", config.latString)
                .addHeader("Lng", config.lngString)
                .addHeader("Device-Time", deviceTime)
                .build()

        return chain.proceed(builder)
    }
}
