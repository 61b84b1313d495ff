/*
 * Stamps each pricing result with the service id it was requested for, changing the same object in
 * place and returning it.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo

import io.reactivex.functions.Function

internal class PricingInfoServiceIdSetter(private val serviceId: String): Function<PricingInfo, PricingInfo> {
    override fun apply(pricingInfo: PricingInfo): PricingInfo {
        pricingInfo.serviceId = serviceId.toInt();
        return pricingInfo
    }

}
