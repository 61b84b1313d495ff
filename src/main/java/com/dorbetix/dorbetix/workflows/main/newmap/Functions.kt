/*
 * Builds camera updates that frame a set of points but never zoom in beyond a 200-metre diagonal,
 * and chooses a bearing for location updates. makeCameraUpdate gathers the points into bounds,
 * widens them through constrainToMinimum, and then frames the result with padding.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.location.Location
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

/**
 * An empty list makes LatLngBounds build() throw. The padding is in pixels.
 */
fun makeCameraUpdate(bounds: List<LatLng>, padding: Int): CameraUpdate {
    val builder = LatLngBounds.builder()
    bounds.forEach { builder.include(it) }
    val latLngBounds = constrainToMinimum(builder.build())
    return CameraUpdateFactory.newLatLngBounds(latLngBounds, padding)
}

// Widens bounds whose diagonal is shorter than MINIMUM_SPAN metres so that it spans at least that distance.
fun constrainToMinimum(bounds: LatLngBounds): LatLngBounds {
    val currentSpan = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest)
    val newNE: LatLng
    val newSW: LatLng
    when {
        currentSpan >= MINIMUM_SPAN -> return bounds
        // Degenerate bounds, such as a single point, have no usable heading. A 200 m box is
        // therefore built around the centre with 100 m offsets at 45° and -135°.
        currentSpan < 1 ->
            return bounds.center.run {
                newNE = SphericalUtil.computeOffset(this, MINIMUM_SPAN / 2.0, 45.0)
                newSW = SphericalUtil.computeOffset(this, MINIMUM_SPAN / 2.0, -135.0)
                LatLngBounds.builder().include(newNE).include(newSW).build()
            }
        else -> {
            // Each corner moves outward by half the shortfall along the diagonal; for example, a
            // 120 m span moves each corner 40 m.
            val diffSpan = (MINIMUM_SPAN - currentSpan) / 2.0
            newSW = bounds.run {
                val headingSW = SphericalUtil.computeHeading(this.northeast, this.southwest)
                SphericalUtil.computeOffset(this.southwest, diffSpan, headingSW)
            }
            newNE = bounds.run {
                val headingNE = SphericalUtil.computeHeading(this.southwest, this.northeast)
                SphericalUtil.computeOffset(this.northeast, diffSpan, headingNE)
            }
        }
    }

    return LatLngBounds.builder()
        .include(newNE)
        .include(newSW)
        .build()
}

private const val MINIMUM_SPAN = 200.0

/**
 * Location reports a bearing of 0 when it has none, so the bearing from the previous fix is used
 * instead; an exact north heading takes this path too.
 */
fun adjustBearing(old: Location?, new: Location): Float =
    if (old != null && new.bearing == 0f) {
         old.bearingTo(new)
     } else {
         new.bearing
    }
