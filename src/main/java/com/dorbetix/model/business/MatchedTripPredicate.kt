/*
 * Passes only trips that are the Matched subtype of Trip.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Predicate

object MatchedTripPredicate : Predicate<Trip> {
    override fun test(tripResponse: Trip): Boolean {
        return tripResponse is Trip.Matched
    }
}
