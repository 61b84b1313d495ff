/*
 * Retrofit calls for app-version validation, system settings and enabled features, each returning
 * a single response or an error.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SystemService {
    /**
     * Sends the request object as the POST body.
     */
    @POST("v1/system/app-version/info")
    fun isAppVersionValid(@Body request: AppVersionRequest): Single<AppVersionResponse>

    @GET("v1/system/settings")
    fun getSystemSettings(): Single<SystemSettings>

    @GET("v1/system/features")
    fun getFeatures(): Single<EnabledFeatures>
}
