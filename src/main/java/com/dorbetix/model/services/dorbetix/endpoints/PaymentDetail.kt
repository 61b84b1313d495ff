/*
 * Describes one payment card: its type, last four digits, validity and in-use flags, and expiry
 * month and year.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class PaymentDetail(
        val card_type: String,
        val last_four_digits: String,
        val is_valid: Boolean,
        val in_use: Boolean,
        val expiry_month: Int,
        val expiry_year: Int
)
