/*
 * Supplies the Directions and Places Retrofit endpoints, so callers depend on this interface and
 * not on a concrete client.
 */
package com.dorbetix.model.services.google.clients

import com.dorbetix.model.services.google.endpoints.DirectionsService
import com.dorbetix.model.services.google.endpoints.PlacesService

interface GoogleClient {
    fun directionsService(): DirectionsService
    fun placeService(): PlacesService
}
