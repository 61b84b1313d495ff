/*
 * Handles a failed trip creation by logging it under the model's class name and then asking the
 * model to cancel the trip. CreateTripFailure maps any cancel error back to the creation error
 * before andThen emits that error.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.log

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class CreateTripErrorHandler(
    private val outer: CreateTripFunction
) : Function<Throwable, CompletableSource> {
    // Cancels the trip, then fails with the original error either way
    override fun apply(exception: Throwable) =
        exception.log(outer.model::class.simpleName ?: "Anonymous", "Couldn't create trip")
            .let { outer.model.cancelTrip() }
            .onErrorResumeNext(CreateTripFailure(exception))
            .andThen(Completable.error(exception))
}
