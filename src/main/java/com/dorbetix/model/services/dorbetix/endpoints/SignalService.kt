/*
 * Retrofit call that posts a signal action to one vehicle.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Completable

import retrofit2.http.POST
import retrofit2.http.Path

private const val CAR_ID = "carId"

interface SignalService {
    @POST("v0/vehicles/{$CAR_ID}/actions/signal")
    fun signal(@Path(CAR_ID) carId: String): Completable
}
