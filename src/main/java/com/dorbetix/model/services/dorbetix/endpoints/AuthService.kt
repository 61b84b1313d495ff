/*
 * Retrofit calls that get an auth token from a string-map body and renew one with an Authorization
 * header.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthService {

    @POST("v1/customers/authentication")
    fun getAuthToken(@Body body: Map<String, String>): Single<AuthResponse>

    /**
     * Renewal wraps its response in Result, so HTTP and network failures arrive as values instead
     * of stream errors.
     */
    @POST("v0/accounts/actions/token_renew")
    fun renewAuthToken(@Header("Authorization") token: String, @Body body: Map<String, String>): Single<Result<RenewTokenResponse>>

}
