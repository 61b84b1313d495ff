/*
 * Holds a reservation's payment breakdown as Gson parses it from JSON, with each property bound to
 * its snake_case key through @SerializedName.
 */
package com.dorbetix.model.business

import com.google.gson.annotations.SerializedName

/**
 * Properties without defaults, such as additionalFees and cardType, are declared required, while
 * refund, cancellation and debit details default to null; because the class has no no-argument
 * constructor, Gson may skip the constructor, so a missing key can still leave a non-null property
 * null.
 */
data class ReservationPayment(

    @SerializedName("additional_fee_details")
    val additionalFeeDetails: String? = null,

    @SerializedName("additional_fees")
    val additionalFees: Double,

    @SerializedName("cancellation_fee")
    val cancellationFee: Double? = null,

    @SerializedName("card_last_four_digits")
    val cardLastFourDigits: String,

    @SerializedName("card_type")
    val cardType: String,

    @SerializedName("customer_debited_at")
    val customerDebitedTime: String? = null,

    @SerializedName("original_cc_amount")
    val originalCcAmount: Double,

    @SerializedName("original_credit_amount")
    val originalCreditAmount: Double,

    @SerializedName("original_total")
    val originalTotal: Double,

    @SerializedName("refunded_cc_amount")
    val refundedCcAmount: Double? = null,

    @SerializedName("refunded_credit_amount")
    val refundedCreditAmount: Double? = null,

    @SerializedName("refunded_total")
    val refundedTotal: Double? = null,

    @SerializedName("tax_amount")
    val taxAmount: ReservationFee,

    @SerializedName("total_to_charge")
    val totalToCharge: ReservationFee
)
