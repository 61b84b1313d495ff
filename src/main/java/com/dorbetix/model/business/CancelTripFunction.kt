/*
 * Sends a customer cancellation for the model's current trip under the given service id, and
 * clears the trip once the request completes.
 */
package com.dorbetix.model.business

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class CancelTripFunction(
    val model: SLRideModel
) : Function<String, CompletableSource> {
    override fun apply(serviceId: String): Completable {
        val data = mapOf(
            "cancelled_at" to model.currentTime(),
            "cancelled_by" to "customer",
            "service" to serviceId,
            "cancellation_reason" to "default reason",
            "cancellation_comment" to "default comment"
        )

        return model.service.cancelTrip(
            model.tripId,
            data
        )
            .doOnComplete(CancelTripCompleteAction(this))
            .doOnError(CancelTripErrorLogger)
    }
}
