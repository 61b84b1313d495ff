/*
 * Retrofit endpoints for damage reports, each returning an RxJava Single that emits one parsed
 * response or an error.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DamageReportService {

    @POST("v1/damages")
    fun createDamageReport(@Body body: DamageReport): Single<DamageReportResponse>

    @GET("v1/damages/values")
    fun getDamageTypes(): Single<DamagesTypesResponse>

    /**
     * The damageId argument fills the {damageId} segment of the request path.
     */
    @GET("v1/damages/{damageId}/image-url")
    fun getImageURL(@Path("damageId") damageId: String): Single<ImageURLResponse>

}
