/*
 * Pickup pin marker: inflates the ETA pin layout, fills in address and ETA, renders the view to a
 * bitmap and uses it as the marker icon. Its key is the class name, so every pickup pin shares one
 * key.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmap
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone

class PickupLocation(latLng: LatLng, val eta: Long? = null, val address: String? = null) : MarkerData(latLng) {
    override val key: String = this::class.simpleName ?: "Anonymous"

    override fun makeMarker(context: Context): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)

        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myView = inflater.inflate(R.layout.marker_eta_pin, null)

        val etaTxt = myView.findViewById<TextView>(R.id.etaTxt)
        val starImg = myView.findViewById<ImageView>(R.id.starImg)
        val infoLayout = myView.findViewById<LinearLayout>(com.dorbetix.dorbetix.R.id.info)
        val etaAddress = myView.findViewById<TextView>(com.dorbetix.dorbetix.R.id.etaAddress)

        //set the ui and draw marker icon
        infoLayout.visibleOrGone(address != null)
        // The info row shows only when address is non-null.
        etaAddress.text = address

        etaTxt.visible()
        starImg.gone()
        // Three cases: an eta of 0 or more shows the ETA text, a negative eta hides text and star,
        // and a null eta hides the text and shows the star.
        if (eta != null && eta >= 0L) {
            // Values above 99 display as 99, e.g. 150 shows 99.
            val modifier = if (eta > 99L) 99L else null

            etaTxt.text = context.getString(R.string.eta_min, modifier ?: eta)
        } else if (eta != null && eta < 0L) {
            etaTxt.gone()
        } else {
            etaTxt.gone()
            starImg.visible()
        }

        val drawable = myView.bitmap()
        val bitmap = drawable
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))

        return markerOptions
    }
}
