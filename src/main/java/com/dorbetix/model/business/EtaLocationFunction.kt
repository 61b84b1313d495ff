/*
 * Turns a location into an ETA request for the customer role, sending the coordinates as strings.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.services.dorbetix.endpoints.Eta

import io.reactivex.Single
import io.reactivex.functions.Function

class EtaLocationFunction(
    private val outer: GetEtaFunction,
    private val services: List<String>
) : Function<Location, Single<Eta>> {
    /**
     * Only the first service is sent; an empty list makes first() throw NoSuchElementException.
     */
    override fun apply(location: Location): Single<Eta> =
        mapOf(
            "lat" to "${location.latitude}",
            "lng" to "${location.longitude}",
            "role" to "customer",
            "service" to services.first()
        ).let { outer.model.service.getEta(it) }
}
