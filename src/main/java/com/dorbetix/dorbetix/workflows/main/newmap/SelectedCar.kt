/*
 * Marker for the selected car: the destination pin layout with the selected pin image and an
 * optional address label, drawn by IconGenerator on a transparent background into the marker
 * bitmap.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone

class SelectedCar(latLng: LatLng, val address: String, val titleLeftIcon: Int = -1) : MarkerData(latLng) {
    override fun makeMarker(context: Context): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)

        val iconGenerator = IconGenerator(context)
        val markerView = LayoutInflater.from(context).inflate(R.layout.marker_destination_pin, null)
        val infoView = markerView.findViewById<TextView>(com.dorbetix.dorbetix.R.id.info)
        infoView.text = address
        // An empty address hides the label.
        infoView.visibleOrGone(address.isNotEmpty())

        // titleLeftIcon defaults to -1, so only a positive resource id adds a left icon with
        // margin padding, centered vertically.
        if (titleLeftIcon > 0) {
            infoView.compoundDrawablePadding = context.resources.getDimensionPixelOffset(R.dimen.margin)
            infoView.setCompoundDrawablesWithIntrinsicBounds(titleLeftIcon,0,0,0)
            infoView.gravity = Gravity.CENTER_VERTICAL
        }

        markerView.findViewById<ImageView>(R.id.pin)
            .setImageResource(R.drawable.ic_map_marker_selected)

        iconGenerator.setContentView(markerView)
        iconGenerator.setBackground(ColorDrawable(Color.TRANSPARENT))

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()))
        // Not flat: the pin stays upright facing the viewer rather than lying on the map.
        markerOptions.flat(false)

        return markerOptions
    }

    /**
     * Fixed class-name key, shared by every SelectedCar.
     */
    override val key: String = this::class.simpleName ?: "Anonymous"
}
