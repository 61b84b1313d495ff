/*
 * Holds trip, fees, credits and total as strings, each defaulting to "0.0".
 */
package com.dorbetix.model.business

data class PaymentAmounts(
        val trip: String = "0.0",
        val fees: String = "0.0",
        val credits: String = "0.0",
        val total: String = "0.0")
