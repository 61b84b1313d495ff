/*
 * Subclasses supply MarkerOptions for latLng and a key string naming the marker.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/*
 * Making markers happen based on data.
 */
sealed class MarkerData(val latLng: LatLng) {
    abstract fun makeMarker(context: Context): MarkerOptions
    abstract val key: String
}
