/*
 * Holds a shared service's center point, radius and text fields, and converts the center into a
 * map coordinate.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.android.gms.maps.model.LatLng

data class SharedService(
    val center_lat: Double,
    val center_lng: Double,
    val description:String,
    val id:String,
    val product:String,
    val service_location:String,
    val service_radius:Long,
    val name:String
){
    /**
     * The string form keeps only the id and product.
     */
    override fun toString() = "$id, $product"

    fun toLatLng() = LatLng(center_lat, center_lng)
}
