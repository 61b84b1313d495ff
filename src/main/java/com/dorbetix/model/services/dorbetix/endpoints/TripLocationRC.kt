/*
 * Turns a coordinate and formatted address into a Location with a shortened address.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class TripLocationRC(
    private val lat: Double,
    private val lng: Double,
    private val formatted_address: String,
    ) {
    /**
     * The address goes through displayAddress, so "1 Main St 90210" becomes "1 Main St".
     */
    fun location(): Location {
        return Location(
            lat = lat,
            lng = lng,
            address = displayAddress(),
        )
    }

    // The address without its last space-separated word
    fun displayAddress() = formatted_address.split(" ").dropLast(1).joinToString(" ")
}
