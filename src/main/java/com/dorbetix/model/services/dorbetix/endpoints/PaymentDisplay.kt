/*
 * Holds an optional amount and optional display text, both null by default.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PaymentDisplay(
        val amount: String? = null,
        val display: String? = null
)
