/*
 * Extracts the referredBy value from a referrer, which may be null.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.Referrer

import io.reactivex.functions.Function

internal object ReferrerMapper : Function<Referrer, String?> {
    override fun apply(referrer: Referrer): String? = referrer.referredBy
}
