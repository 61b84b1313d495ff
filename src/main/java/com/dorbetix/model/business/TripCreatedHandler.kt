/*
 * Records a newly created trip by logging its id and storing it in the model, then completes
 * immediately.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class TripCreatedHandler(
    private val outer: CreateTripFunction
) : Function<TripResponse, CompletableSource> {
    override fun apply(it: TripResponse): Completable {
        Log.d("TRIP", "Trip created - ${it.id}")
        // If setTrip throws, Rx turns the exception into an error that CreateTripFunction routes
        // to CreateTripErrorHandler.
        outer.model.setTrip(it.id)

        return Completable.complete()
    }

}
