/*
 * Sends a create-trip request built from the source and destination addresses for the given
 * service id. TripCreatedHandler then stores the returned trip id. Any failure, whether from the
 * request or from that handler, goes to CreateTripErrorHandler, which attempts a cancel and
 * re-raises.
 */
package com.dorbetix.model.business

import com.github.salomonbrys.kotson.jsonObject
import com.dorbetix.model.database.daos.Address

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class CreateTripFunction(
    val model: SLRideModel,
    private val src: Address,
    private val dst: Address
) : Function<String, CompletableSource> {
    /**
     * Addresses without a display name are sent as "Unknown", and the passenger count is always
     * one.
     */
    override fun apply(it: String): Completable =
        model.service.createTrip(
            jsonObject(
                "startLocationLat" to src.lat,
                "startLocationLng" to src.lng,
                "startLocationDisplayName" to (src.address ?: "Unknown"),
                "endLocationLat" to dst.lat,
                "endLocationLng" to dst.lng,
                "endLocationDisplayName" to (dst.address ?: "Unknown"),
                "numPassengers" to "1",
                "expand" to "driver.vehicle,customer",
                "serviceId" to it,
                "phoneNumber" to model.customer.customerProfile.phone
            )
        )
            .flatMapCompletable(TripCreatedHandler(this))
            .onErrorResumeNext(CreateTripErrorHandler(this))
}
