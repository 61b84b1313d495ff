/*
 * Given the services string, fetches the model's stored trip, or emits an empty TripResponse
 * without a network call when no trip id is stored.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Single
import io.reactivex.functions.Function

class TripFetchForService(private val outer: TripFetchCallable) : Function<String, Single<TripResponse>> {
    override fun apply(it: String) = when (outer.model.tripId.isEmpty()) {
        true -> Single.just(TripResponse.empty())
        false -> outer.model.service.getTrip(outer.model.tripId, it)
    }
}
