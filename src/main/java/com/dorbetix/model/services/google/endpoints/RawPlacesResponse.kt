/*
 * Geocoding response whose results list may be null, alongside the status string.
 */
package com.dorbetix.model.services.google.endpoints

data class RawPlacesResponse(val results: List<PlacesResponse>?,
                             val status: String = "UNKNOWN")
