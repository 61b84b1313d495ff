/*
 * Supplies the base URL, device identity, user agent and optional instrumentation interceptor that
 * the Retrofit clients read when building requests.
 */
package com.dorbetix.model.services.dorbetix.clients

import android.content.Context

import okhttp3.Interceptor

interface RNServiceConfig : RNHeaderInfoCache {
    val baseURL: String
    val deviceId: String
    val userAgent: String
    fun analyticsBaseMap(): Map<String, Any>
    fun instrumentationInterceptor(context: Context): Interceptor?
}
