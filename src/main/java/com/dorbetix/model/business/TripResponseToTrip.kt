/*
 * Stores route details derived from the fetched response in the location model and the address
 * store, then switches to the model's trip stream.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.TripResponse

import io.reactivex.Observable
import io.reactivex.functions.Function

class TripResponseToTrip(private val outer: TripStateRefresher) : Function<TripResponse, Observable<Trip>> {
    override fun apply(it: TripResponse): Observable<Trip> {
        outer.model.tripResponseToRouteDetails(it).let { rd ->
            outer.model.locationModel.setRouteDetails(rd)
            outer.model.address.insertRouteDetails(rd)
        }

        // The response itself is not emitted; downstream sees only what observeTrip yields.
        return outer.model.observeTrip()
    }
}
