/*
 * Builds the destination pin marker. It inflates the destination pin layout and, when a minute
 * count is given, writes the estimated arrival clock time into the info text. It then renders the
 * view to a bitmap that becomes the marker icon.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmap
import com.dorbetix.dorbetix.base.visibleOrGone
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TripDestination(latLng: LatLng, val minutesUntilArrival: Int? = null): MarkerData(latLng) {
    /**
     * The key has no id in it, so every TripDestination has the same key.
     */
    override val key: String = this::class.simpleName ?: "Anonymous"

    override fun makeMarker(context: Context): MarkerOptions {
        val marker = MarkerOptions()
        marker.position(latLng)

        val markerIcon = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_destination_pin, null)
        val info = markerIcon.findViewById<TextView>(R.id.info)
        // Arrival time is now plus the given minutes. For example, 25 minutes at 2:50 PM formats
        // as "3:15pm" in an English locale, lowercased by toLowerCase.
        minutesUntilArrival?.let {
            val time = Calendar.getInstance()
            time.add(Calendar.MINUTE, it)
            val t = SimpleDateFormat("h:mma", Locale.getDefault()).format(time.time).toLowerCase()
            info.text = t
        }

        // Whether a minute count exists decides what visibleOrGone does with the info view. This
        // runs whether or not a count was given.
        info.visibleOrGone(minutesUntilArrival != null)
        marker.icon(BitmapDescriptorFactory.fromBitmap(markerIcon.bitmap()))
        // With flat false, the pin stays facing the screen rather than lying on the map surface.
        marker.flat(false)

        return marker
    }
}
