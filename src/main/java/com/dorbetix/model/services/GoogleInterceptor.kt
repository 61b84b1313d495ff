/*
 * OkHttp interceptor that adds the given key as a "key" query parameter to each outgoing request
 * before passing it on.
 */
package com.dorbetix.model.services

import okhttp3.Interceptor
import okhttp3.Response

class GoogleInterceptor(private val key: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val originalHttpUrl = original.url()
        // The parameter is appended, not replaced: for example, "?q=a" becomes "?q=a&key=K".
        val url = originalHttpUrl.newBuilder()
                .addQueryParameter("key", key)
                .build()

        val requestBuilder = original.newBuilder()
                .url(url)

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
