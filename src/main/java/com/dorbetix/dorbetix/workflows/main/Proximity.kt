package com.dorbetix.dorbetix.workflows.main

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.DriveCar

import java.util.Comparator

/**
 * Orders cars by their distance from the current location, nearest first.
 */
internal class Proximity(private val currentLocation: LatLng) : Comparator<DriveCar> {

    override fun compare(o1: DriveCar, o2: DriveCar): Int {
        val result = FloatArray(1)
        Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, o1.latitude, o1.longitude, result)
        val d1 = result[0]
        Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, o2.latitude, o2.longitude, result)
        // Distances are in metres; d1 is read before result is reused. The distances are
        // compared exactly, so 12.9 m vs 12.2 m does not compare equal.
        return d1.compareTo(result[0])
    }

}
