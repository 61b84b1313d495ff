package com.dorbetix.model.services.dorbetix.clients

import com.dorbetix.model.services.system.SLCustomerProfile

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the stored auth token as `Authorization: Bearer <token>`; nothing is added before login.
 */
class AuthInterceptor(private val profile: SLCustomerProfile) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = profile.getAuthProfile().authToken
        val request = chain.request()
        if (token.isBlank()) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build())
    }
}
