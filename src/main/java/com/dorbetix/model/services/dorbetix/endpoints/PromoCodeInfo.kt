/*
 * Describes a promo code with its usage expiry, a display amount and a numeric amount.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PromoCodeInfo (
    val code: String,  // promo code
    val usage_expiry_datetime: String,
    val coupon_amount_display: String,
    val coupon_amount: Double
)
