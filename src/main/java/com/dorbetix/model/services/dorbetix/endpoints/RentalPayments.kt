/*
 * Maps one rental payment from JSON by Gson field names; the amount to charge stays private and is
 * read only through getTotal.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class RentalPayments(
    @SerializedName("cc_last_four_digits")
    val cc: String,
    @SerializedName("original_total")
    val fare: Double,
    @SerializedName("payment_display")
    val paymentDisplay: List<PaymentDisplay>,
    @SerializedName("total_to_charge")
    private val total: TotalToCharge,

    ) {
    fun getTotal(): Double = total.amount
}
