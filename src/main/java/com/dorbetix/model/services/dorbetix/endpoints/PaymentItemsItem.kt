/*
 * One priced entry: an amount with its unit and type, defaulting to zero and empty strings.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PaymentItemsItem(
        val amount: Double = 0.0,
        val unit: String = "",
        val type: String = ""
)
