/*
 * Fetches one trip by its fixed id, passing the service string emitted upstream as the second
 * argument to the model's getTrip.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Single
import io.reactivex.functions.Function

class TripByIdFetcher(private val outer: TripStateRefresher, private val tripId: String) : Function<String, Single<TripResponse>> {
    override fun apply(it: String) = outer.model.service.getTrip(this.tripId, it)
}
