/*
 * A Retrofit call that fetches a service's time windows as an RxJava Single.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface ServiceTimeService {
    /**
     * Since role comes first and has a default, callers pass serviceId by name.
     */
    @GET("v0/services/service_times")
    fun getServiceTimes(
        @Query("role") role: String = "customer",
        @Query("service_id") serviceId: Int
    ): Single<List<ServiceTime>>
}
