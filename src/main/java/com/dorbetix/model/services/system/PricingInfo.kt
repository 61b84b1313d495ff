/*
 * Pairs a numeric service id with a pricing id string.
 */
package com.dorbetix.model.services.system

data class PricingInfo(
    val serviceId: Int,
    val pricingId: String
) {
    override fun toString(): String {
        return "PricingInfo(serviceId=$serviceId, pricingId=$pricingId)"
    }
}
