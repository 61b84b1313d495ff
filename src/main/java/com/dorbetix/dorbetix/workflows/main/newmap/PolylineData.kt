/*
 * Base for map lines: subclasses build PolylineOptions from points and name a key.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

sealed class PolylineData(val points: List<LatLng>) {
    abstract fun makePolyline(context: Context): PolylineOptions
    abstract val key: String
}
