/*
 * Reports whether a coordinate is serviceable for a given service and region type.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class LocationValidation(
        val serviceId: Int,
        val regionType: String,
        val latitude: Double,
        val longitude: Double,
        val serviceable: Boolean
)
