package com.dorbetix.model.services.dorbetix.clients

import android.location.Location

/**
 * The customer and location values sent as headers on every RN request.
 */
interface RNHeaderInfoCache {
    var customerId: String
    var latitude: Double
    var longitude: Double
    var latString: String
    var lngString: String

    /**
     * Keeps the coordinates and their string forms in step.
     */
    fun setLocation(location: Location)

    /**
     * [callback] runs once, on the next location that is a real fix.
     */
    fun callbackOnNextActualLocation(callback: (Location) -> Unit)
}

fun RNHeaderInfoCache.setCustomerId(customerId: String) {
    this.customerId = customerId
}
