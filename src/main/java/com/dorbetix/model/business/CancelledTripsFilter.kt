/*
 * Keeps only trips whose state is exactly "cancelled", returning them in a new ArrayList that may
 * be empty.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.ActiveTrip

import io.reactivex.functions.Function

object CancelledTripsFilter : Function<List<ActiveTrip>, List<ActiveTrip>> {
    override fun apply(trips: List<ActiveTrip>) =
        trips.filterTo(arrayListOf()) { it.state == "cancelled" }
}
