/*
 * Orders PaymentItems by the amount of their first payment item; an empty items list throws when
 * index 0 is read.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems

import java.util.Comparator

internal object PaymentComparator : Comparator<PaymentItems> {
    override fun compare(first: PaymentItems, second: PaymentItems): Int {
        return first.paymentItems[0].amount.compareTo(second.paymentItems[0].amount)
    }
}
