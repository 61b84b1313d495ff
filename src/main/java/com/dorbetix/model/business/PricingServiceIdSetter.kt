/*
 * Stamps a service id onto a PricingInfo and onto each of its vehicle type entries, mutating and
 * returning the same object.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo

import io.reactivex.functions.Function

internal class PricingServiceIdSetter(private val serviceIdInt: Int)
    : Function<PricingInfo, PricingInfo> {
    override fun apply(pricingInfo: PricingInfo): PricingInfo {
        pricingInfo.serviceId = serviceIdInt
        // Each vehicle type entry gets the id too, so the id stays attached beyond the outer
        // PricingInfo.
        pricingInfo.pricing.vehicleTypes.forEach { (t, u) -> u.serviceId = serviceIdInt }
        return pricingInfo
    }
}
