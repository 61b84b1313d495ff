/*
 * Holds one address component, with Gson mapping the snake_case long_name and short_name keys plus
 * the type tags.
 */
package com.dorbetix.model.services.google.endpoints

import com.google.gson.annotations.SerializedName

data class AddressComponents(
    @SerializedName("long_name") val longName: String,
    @SerializedName("short_name") val shortName: String,
    val types: List<String>
)
