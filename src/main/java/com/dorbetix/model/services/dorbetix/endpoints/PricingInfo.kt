/*
 * Wraps parsed pricing with its pricing_id, and serviceId stays nullable and settable after
 * parsing.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class PricingInfo(
    @SerializedName("pricing") val pricing: Pricing,
    @SerializedName("pricing_id") val pricingId: Int = 0,
    var serviceId: Int?
)
