package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.bitmapDescriptorFromVector

/**
 * Turns a database car record and a position into a non-flat map marker. The marker is drawn at
 * half opacity when the car's alt reports ghosted.
 */
class DriveCar(val car: com.dorbetix.model.database.daos.DriveCar, latLng: LatLng): MarkerData(latLng) {
    /**
     * The key joins the class name and the car id, so each car gets its own key; for example, id
     * 42 gives "DriveCar42".
     */
    override val key: String = "${this::class.simpleName ?: "Anonymous"}${car.id}"

    override fun makeMarker(context: Context): MarkerOptions {
        val options = MarkerOptions()
        options.position(latLng)
        options.icon(context.bitmapDescriptorFromVector(R.drawable.ic_map_marker))
        options.flat(false)
        options.alpha(if (car.alt?.ghosted() == true) 0.5f else 1.0f)
        return options
    }
}
