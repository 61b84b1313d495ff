/*
 * Predicate that passes only non-empty payment-detail lists, like the inline filter in
 * checkPayment.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail

import io.reactivex.functions.Predicate

internal object MainWorkflowPaymentFilter : Predicate<List<PaymentDetail>> {

    override fun test(it: List<PaymentDetail>) = it.isNotEmpty()

}
