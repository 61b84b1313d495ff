/*
 * Lets a stream of payment detail lists through only when a list has entries.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail
import io.reactivex.functions.Predicate

internal object CardListNotEmptyPredicate : Predicate<List<PaymentDetail>> {
    override fun test(it: List<PaymentDetail>) = it.isNotEmpty()
}
