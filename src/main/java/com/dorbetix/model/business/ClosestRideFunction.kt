/*
 * Picks the driver nearest a fixed point by spherical distance. It emits nothing for an empty list
 * and exactly one driver otherwise.
 */
package com.dorbetix.model.business

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import com.dorbetix.model.util.toLatLng

import io.reactivex.Maybe
import io.reactivex.functions.Function

class ClosestRideFunction(
    private val lat: Double,
    private val lng: Double
) : Function<List<RideCar>, Maybe<RideCar>> {
    override fun apply(drivers: List<RideCar>): Maybe<RideCar> =
        if (drivers.isEmpty()) {
            Maybe.empty()
        } else {
            val start = LatLng(lat, lng)
            var closestDriver = drivers[0]
            // Starting at MAX_VALUE lets the first driver win the first comparison for any finite
            // distance, so drivers[0] is only a placeholder.
            var minDistance = Double.MAX_VALUE

            drivers.forEach { driver ->
                val distance = SphericalUtil.computeDistanceBetween(start, driver.toLatLng())
                // Strict less-than keeps the earlier driver on ties, so two drivers both 500 m
                // away yield the first one.
                if (distance < minDistance) {
                    closestDriver = driver
                    minDistance = distance
                }
            }

            Maybe.just(closestDriver)
        }
}
