/*
 * Builds the user's location marker from a vector drawable. The marker is rotated by the given
 * angle and titled with the address, which may be null.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmapDescriptorFromVector

class UserLocation(latLng: LatLng, val address: String?, val rotation: Float): MarkerData(latLng) {
    /**
     * Like TripDestination, every instance of this class shares one key.
     */
    override val key: String = this::class.simpleName ?: "Anonymous"

    override fun makeMarker(context: Context): MarkerOptions {
        val marker = MarkerOptions()
        marker.position(latLng)
        marker.rotation(rotation)
        marker.title(address)
        marker.icon(bitmapDescriptorFromVector(context, R.drawable.ic_map_location))
        // The anchor and the info window anchor use the same point: centred horizontally, at this
        // fraction of the icon's height from its top.
        marker.anchor(0.5f, 0.8235294f)
        marker.infoWindowAnchor(0.5f, 0.8235294f)
        marker.flat(false)

        return marker
    }
}
