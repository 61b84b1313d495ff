/*
 * Carries one payment field, the last four digits, stored as a String.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class DrivePaymentsSingle(
    val payment_last_four_digits: String
)
