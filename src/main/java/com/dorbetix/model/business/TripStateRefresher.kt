/*
 * Derives the trip state from the first entry of the active-trip list. An empty list or an ended
 * first trip clears the stored trip and emits Trip.None. Otherwise it stores the id, fetches
 * services, loads the trip and switches to the model's trip stream.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.ActiveTrip

import io.reactivex.Observable
import io.reactivex.functions.Function

class TripStateRefresher(val model: SLRideModel) : Function<List<ActiveTrip>, Observable<out Trip>> {
    override fun apply(trips: List<ActiveTrip>): Observable<out Trip> {
        val tripId = trips.firstOrNull()?.let { it.id.toString() }
        val tripState = trips.firstOrNull()?.state?.toLowerCase()
        // The state is lowercased before matching, so "FINISHED" counts as ended; a null state
        // matches nothing and is treated as active.
        return if (tripId == null || listOf("cancelled", "finished", "dropped_off").contains(tripState)) {
            this@TripStateRefresher.model.clearTrip()

            // No active trip, or the latest trip has ended. Clear prior trip data.
            Observable.just(Trip.None())
        } else {
            this@TripStateRefresher.model.setTrip(tripId)

            this@TripStateRefresher.model.getCarServices()
                    .flatMap(TripByIdFetcher(this, tripId))
                    .flatMapObservable(TripResponseToTrip(this))
        }
    }
}
