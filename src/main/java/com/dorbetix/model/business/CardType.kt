/*
 * Pairs a card type with a number string, and can be built from a PaymentDetail's card_type and
 * last_four_digits.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail

data class CardType(
        val type: String,
        val ccNo: String) {
    constructor(paymentDetail: PaymentDetail) : this(paymentDetail.card_type, paymentDetail.last_four_digits)
}
