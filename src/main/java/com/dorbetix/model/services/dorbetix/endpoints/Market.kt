/*
 * Describes a market with its position, radius and offered services; the coordinates are private
 * and reach callers only as a LatLng.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.android.gms.maps.model.LatLng

/**
 * Data class to expose a dorbetix market
 *
 */
data class Market(
        val id: Int,
        private val latitude: Double,
        private val longitude: Double,
        val name: String,
        val radius: Int,
        val public: Boolean,
        val services: List<Service>,
        val enabled: Boolean = true
) {
    /**
     * Builds a market from a LatLng by splitting it into latitude and longitude, and always sets
     * enabled to true.
     */
    constructor(id: Int,
                latLng: LatLng,
                name: String,
                radius: Int,
                public: Boolean,
                services: List<Service>):
            this(id, latLng.latitude, latLng.longitude, name, radius, public, services, true)

    fun latLng() = LatLng(latitude, longitude)
}
