/*
 * Gson reads the "types" and "locations" JSON keys into the two lists of damage choices.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class DamagesTypesResponse (
    @SerializedName("types")
    var types: List<String>,
    @SerializedName("locations")
    var locations: List<Quadrant>
)
