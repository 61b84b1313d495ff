/*
 * Models the trip lifecycle as a sealed class, so a when over Trip can cover each state. Matched,
 * Arrived, Riding and Finished carry the driver, while None, NoShow and NetworkError carry
 * nothing. The companion holds shared fallback values.
 */
package com.dorbetix.model.business

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.services.dorbetix.endpoints.Driver
import com.dorbetix.model.services.dorbetix.endpoints.Payment
import kotlinx.android.parcel.Parcelize

sealed class Trip {
    class New(val id: String): Trip()
    class Matched(val id: String, val driver: Driver, val eta: String?, val vehicleId: String, val pickupLocation: LatLng?, val destination: LatLng?, val destinationEta: String?): Trip()
    class Arrived(val id: String, val driver: Driver, val arrived: String?, val timeLimit: Int, val vehicleId: String, val pickupLocation: LatLng?, val destination: LatLng?, val eta: String?): Trip()
    class Riding(val id: String, val driver: Driver, val vehicleId: String, val destination: LatLng?, val eta: String?): Trip()
    @Parcelize class Finished(val id: String, val driver: Driver, val serviceId: String, val destination: LatLng?, val fare: String?): Trip(), Parcelable
    class None: Trip()
    class NoShow: Trip()
    class NetworkError: Trip()

    companion object {
        val driver = Driver(0,"Unknown Driver","","",-1.0,0.0,0.0)
        /**
         * Evaluated once on first companion access; empty when no default service has product
         * ridesharing.
         */
        val rideServiceId = getDefaultServiceIds().firstOrNull{ it.product == "ridesharing" }?.id ?: ""
        /**
         * Mutable and shared by every caller, unlike the other companion values.
         */
        var vehicleId = "0"
        val payment = Payment("####", "Unk", 0.0, "$-.--", null, null, null)
    }
}
