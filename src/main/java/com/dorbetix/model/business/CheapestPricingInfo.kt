/*
 * Picks the cheapest of several PricingInfo results, acting as the combiner for Maybe.zip over
 * per-service lookups. Each element is cast to PricingInfo, the list is sorted by the amount of
 * the first payment item stored under the lookup car's id, and the first entry after sorting wins.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo

import io.reactivex.functions.Function

import java.util.Comparator

internal class CheapestPricingInfo(private val lookup: PricingInfoLookup) : Function<Array<Any>, PricingInfo> {
    override fun apply(values: Array<Any>): PricingInfo {
        val comparator = object : Comparator<PricingInfo> {
            override fun compare(first: PricingInfo, second: PricingInfo): Int {
                val firstPaymentItems: PaymentItems? = first.pricing.vehicles[lookup.car.id.toString()]
                val secondPaymentItems: PaymentItems? = second.pricing.vehicles[lookup.car.id.toString()]

                // If either result has no entry for the car, error() throws IllegalStateException,
                // and that exception fails the zip.
                return if (firstPaymentItems != null && secondPaymentItems != null) {
                    firstPaymentItems.paymentItems[0].amount.compareTo(secondPaymentItems.paymentItems[0].amount)
                } else {
                    error("Unable to find price for carId: ${lookup.car.id} ")
                }
            }
        }
        val sortedList = values.map { it as PricingInfo }.sortedWith(comparator)
        return sortedList[0]
    }
}
