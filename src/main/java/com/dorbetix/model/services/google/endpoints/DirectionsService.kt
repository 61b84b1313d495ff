/*
 * Declares a Retrofit directions/json call whose decoded PolylinePath body is emitted once through
 * an RxJava Single.
 */
package com.dorbetix.model.services.google.endpoints

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface DirectionsService {

    /**
     * A null avoid argument leaves that query parameter out of the request.
     */
    @GET("directions/json")
    fun getDistanceDuration(@Query("origin") origin: String,
                            @Query("destination") dest: String,
                            @Query("mode") mode: String,
                            @Query("avoid") avoid: String? = null): Single<PolylinePath>
}
