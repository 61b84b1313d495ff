package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmapDescriptorFromVector

/**
 * Makes a flat car-top marker at a position, turned by the given rotation in degrees.
 */
class DriverLocation(latLng: LatLng, val rotation: Double): MarkerData(latLng) {
    /**
     * The key is the class name alone, so every instance shares one key.
     */
    override val key: String = this::class.simpleName ?: "Anonymous"

    override fun makeMarker(context: Context): MarkerOptions {
        val options = MarkerOptions()
        options.position(latLng)
        options.rotation(rotation.toFloat())
        // A centred anchor makes the icon turn about its middle and sit exactly on the position.
        options.anchor(0.5f, 0.5f)
        options.icon(context.bitmapDescriptorFromVector(R.drawable.car_top_view))
        options.flat(true)
        return options
    }
}
