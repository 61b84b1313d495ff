/*
 * Wraps a list of RadioStation entries under one results property.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RadioStationResponse(
    val results: List<RadioStation>
)
