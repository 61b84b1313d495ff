/*
 * Marker for a ride driver's car: a top-view car icon at latLng, rotated by rotation.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmapDescriptorFromVector

class RideDriver(carId: String, latLng: LatLng, private val rotation: Float) : MarkerData(latLng) {
    override fun makeMarker(context: Context): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        markerOptions.rotation(rotation)

        markerOptions.icon(bitmapDescriptorFromVector(context, R.drawable.car_top_view))
        // Flat, so the icon lies on the map and turns with it.
        markerOptions.flat(true)
        return markerOptions
    }

    /**
     * carId is appended to the class name, so each car gets its own key.
     */
    override val key: String = (this::class.simpleName ?: "Anonymous") + carId
}
