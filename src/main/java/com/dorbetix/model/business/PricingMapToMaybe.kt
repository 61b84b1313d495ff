/*
 * Converts a Single of the per-car-type payment map into a Maybe, so a success becomes the Maybe's
 * value and an error stays an error.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Function

internal object PricingMapToMaybe
    : Function<Single<Map<String, List<PaymentItems>>>, Maybe<Map<String, List<PaymentItems>>>> {
    override fun apply(it: Single<Map<String, List<PaymentItems>>>) = it.toMaybe()
}
