/*
 * Builds the drivers query for a service id from a fixed location, sending the coordinates as
 * decimal strings and the role as customer.
 */
package com.dorbetix.model.business

import android.location.Location

import io.reactivex.functions.Function

class DriversQueryFunction(private val location: Location) : Function<String, Map<String, String>> {
    override fun apply(serviceId: String) = mapOf(
        "lat" to location.latitude.toString(),
        "lng" to location.longitude.toString(),
        "role" to "customer",
        "service_id" to serviceId
    )
}
