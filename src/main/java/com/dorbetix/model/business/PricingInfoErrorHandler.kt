/*
 * Recovers from a failed pricing request: it logs the failing service id at debug level and
 * substitutes the model's default pricing for the lookup's car, so one failing service does not
 * fail the whole zip.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal class PricingInfoErrorHandler(private val serviceId: String, private val lookup: PricingInfoLookup, private val paymentItemsList: MutableList<Maybe<PricingInfo>>) : Function<Throwable, SingleSource<out PricingInfo>> {
    override fun apply(it: Throwable): Single<PricingInfo> {
        Log.d(lookup.model::class.simpleName ?: "Anonymous", "====> Unable to retrieve pricing for service id: $serviceId")
        return Single.just(lookup.model.getPricingInfoDefaults(lookup.car))
    }
}
