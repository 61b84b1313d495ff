/*
 * Acts as the zip combiner for several price-cap requests, handing the array of results to the
 * model's merge.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PriceCap

import io.reactivex.functions.Function

internal class PriceCapsMerger(private val lookup: PriceCapsLookup) : Function<Array<Any>, List<PriceCap>> {
    override fun apply(it: Array<Any>): List<PriceCap> {
        return lookup.model.merge(it)
    }
}
