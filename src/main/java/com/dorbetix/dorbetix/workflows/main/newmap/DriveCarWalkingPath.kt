package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.dorbetix.dorbetix.R

/**
 * Builds a dashed blue polyline through the given points. The dash length, gap length and line
 * width are read as pixel values from dimension resources.
 */
class DriveCarWalkingPath(points: List<LatLng>): PolylineData(points) {
    /**
     * The key is the class name alone, so every instance shares one key.
     */
    override val key: String = this::class.simpleName ?: "Anonymous"

    override fun makePolyline(context: Context): PolylineOptions {
        // A single pixel value serves as both the dash and the gap length, which gives evenly
        // spaced segments.
        val gapAndDash = context.resources.getDimensionPixelOffset(R.dimen.polyline_spacing).toFloat()
        val patternItems = listOf(Dash(gapAndDash), Gap(gapAndDash))
        return PolylineOptions()
            .addAll(points)
            .pattern(patternItems)
            .width(context.resources.getDimensionPixelOffset(R.dimen.polyline_width).toFloat())
            .color(ContextCompat.getColor(context, android.R.color.holo_blue_dark))
    }
}
