/*
 * Builds a map marker for a named service region at its position. The name is set as the title of
 * a ServiceAreaMarker view, and IconGenerator renders that view into the bitmap used as the marker
 * icon.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import com.dorbetix.dorbetix.ui.custom.POSITION
import com.dorbetix.dorbetix.ui.custom.ServiceAreaMarker

class ServiceRegion(id: Int, latLng: LatLng, val name: String): MarkerData(latLng) {
    /**
     * The key joins the runtime class's simple name with the id. For example, id 7 gives
     * "ServiceRegion7", or "Anonymous7" when simpleName is null.
     */
    override val key: String = "${this::class.simpleName ?: "Anonymous"}${id}"

    override fun makeMarker(context: Context): MarkerOptions {
        val marker = MarkerOptions()
        marker.position(latLng)
        // Puts the bottom centre of the icon on latLng, so the drawn view sits above the point.
        marker.anchor(0.5f, 1f)

        val iconGenerator = IconGenerator(context)
        val view = ServiceAreaMarker(context)
        view.title.text = name
        view.titlePosition = POSITION.TOP.name
        iconGenerator.setContentView(view)
        // A transparent background means only the view itself is drawn, with no generator
        // background behind it.
        iconGenerator.setBackground(ColorDrawable(Color.TRANSPARENT))
        marker.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()))

        return marker
    }
}
