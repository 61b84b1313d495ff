package com.dorbetix.model.services.dorbetix.clients

import com.dorbetix.model.util.CANT_PARSE_EXCEPTION_MESSAGE
import com.dorbetix.model.util.json2Error

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Turns a failed response whose body is in the [RNException] form (a code and a message) into a
 * thrown [RNException]. Other failures are passed on unchanged, so callers still see them as
 * HTTP errors.
 */
class RNExceptionInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.isSuccessful) {
            return response
        }
        // Gson gives null for an empty body and leaves missing fields null.
        val error: RNException? = response.peekBody(MAX_ERROR_BODY).string().json2Error()
        val message: String? = error?.message
        if (error?.code != null && message != null && message != CANT_PARSE_EXCEPTION_MESSAGE) {
            response.close()
            throw error
        }
        return response
    }

    private companion object {
        const val MAX_ERROR_BODY = 64 * 1024L
    }
}
