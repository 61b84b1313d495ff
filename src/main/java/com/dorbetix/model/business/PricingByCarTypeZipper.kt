/*
 * Zip combiner that casts every result to PricingInfo and builds a map from each vehicle type key
 * to the payment items the model lists for that type across all results.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo

import io.reactivex.functions.Function

internal class PricingByCarTypeZipper(private val model: SLDriveModel)
    : Function<Array<Any>, Map<String, List<PaymentItems>>> {
    override fun apply(zipResults: Array<Any>): Map<String, List<PaymentItems>> {
        // Every element must be a PricingInfo or the cast throws; at least one is required since
        // keys come from list[0].
        val list: List<PricingInfo> = zipResults.map { it as PricingInfo }
        //One entry per vehicle type of the first pricing result
        return list[0].pricing.vehicleTypes.keys.map { carType ->
            carType to model.listPaymentItemsForCarType(list, carType)
        }.toMap()
    }
}
