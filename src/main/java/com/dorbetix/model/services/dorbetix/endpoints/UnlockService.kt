/*
 * Retrofit calls for one rental. Each posts a string map as the body to a path filled from
 * rentalId.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface UnlockService {

    @POST("v1/rentals/{rentalId}/actions/remote-control")
    fun postCarCommand(
        @Path("rentalId") rentalId: String,
        @Body body: Map<String, String>
    ): Completable

    /**
     * Unlike the command call, which yields only completion or error, this one parses a
     * PinResponse.
     */
    @POST("v1/rentals/{rentalId}/actions/pin")
    fun postPin(
        @Path("rentalId") rentalId: String,
        @Body body: Map<String, String>
    ): Single<PinResponse>
}
