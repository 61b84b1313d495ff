/*
 * Holds a promotion's optional coupon code and category, its remaining and total credit, and its
 * expiry.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class Promotion (
    val coupon_code: String?,

    val credit_remaining_amount: Double,

    val credit_total_amount: Double,

    val usage_expiry_datetime: String,

    val coupon_category: String?,
    val credit_type: String?
)
