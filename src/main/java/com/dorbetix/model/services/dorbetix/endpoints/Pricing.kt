/*
 * Gson maps the JSON vehicle_types and vehicles objects to payment items keyed by string.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class Pricing(
    @SerializedName("vehicle_types") val vehicleTypes: Map<String, PaymentItems>,
    val vehicles: Map<String, PaymentItems>
)
