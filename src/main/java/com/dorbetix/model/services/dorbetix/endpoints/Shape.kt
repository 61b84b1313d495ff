/*
 * A named shape whose polygon_path, a list of Google Maps LatLng points, may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.android.gms.maps.model.LatLng

data class Shape(
    val id: Int,
    val polygon_path: List<LatLng>?,
    val created_at: String,
    val updated_at: String,
    val name: String
)
