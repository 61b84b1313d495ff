/*
 * Ride route drawn as a line through points, with width from polyline_width and the platform
 * holo_blue_dark color. Its key is the class name, so every such path shares one key.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.dorbetix.dorbetix.R

class RideDestinationPath(points: List<LatLng>) : PolylineData(points) {
    override fun makePolyline(context: Context): PolylineOptions {
        val width = context.resources.getDimensionPixelOffset(R.dimen.polyline_width).toFloat()
        val color = ContextCompat.getColor(context, android.R.color.holo_blue_dark)
        return PolylineOptions().addAll(points).width(width).color(color)
    }

    override val key: String = this::class.simpleName ?: "Anonymous"
}
