/*
 * Declares a settable trip id, a previous-trip getter and a clear call.
 */
package com.dorbetix.model.services.system

interface RideDatastore {
    var tripId: String
    fun getPreviousTripId(): String
    fun clearTripId()
}
