package com.dorbetix.model.util

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

class ServiceProximityComparator(private val currentLocation: LatLng) : Comparator<SharedService> {
    override fun compare(o1: SharedService, o2: SharedService): Int {
        // distanceBetween writes the distance in metres into element 0.
        val aDistance = FloatArray(1)
        val aLatLng = o1.toLatLng()
        Location.distanceBetween(
            currentLocation.latitude,
            currentLocation.longitude,
            aLatLng.latitude,
            aLatLng.longitude,
            aDistance,
        )
        val bDistance = FloatArray(1)
        val bLatLng = o2.toLatLng()
        Location.distanceBetween(
            currentLocation.latitude,
            currentLocation.longitude,
            bLatLng.latitude,
            bLatLng.longitude,
            bDistance,
        )

        // compareTo gives 0 only for equal distances, which fall through to the id tie-break.
        val difference = aDistance[0].compareTo(bDistance[0])
        return if (difference == 0) {
            // make sure no services on the service list occupy the same position in the list
            o1.id.toInt() - o2.id.toInt()
        } else {
            difference
        }
    }
}
