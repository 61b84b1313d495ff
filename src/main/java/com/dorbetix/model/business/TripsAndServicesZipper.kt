/*
 * BiFunction that pairs the active-trip list with the services list unchanged, so both results
 * travel downstream together.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.ActiveTrip

import io.reactivex.functions.BiFunction

internal object TripsAndServicesZipper : BiFunction<List<ActiveTrip>, List<String>, Pair<List<ActiveTrip>, List<String>>> {
    override fun apply(trips: List<ActiveTrip>, services: List<String>) = Pair(trips, services)
}
