package com.dorbetix.model.services.dorbetix.endpoints

data class DriveReceiptSingle(
    val id: String,
    val start_date_time: String? = null,
    val booked_date_time: String? = null,
    val start_location: Location? = null,
    val end_date_time: String? = null,
    val end_location: Location? = null,
    val status: String,
    val payment_display: List<PaymentDisplay>? = null,
    val payments: List<DrivePaymentsSingle> = emptyList(),
    val vehicle_id: String,
    val total_to_charge_display: String
) {

    /**
     * Sums the payment_display amounts, skipping any entry whose display text contains "credits".
     * A null list gives 0.0. For example, "$33.11" and "$5.00 credits" sum to 33.11.
     */
    private fun totalNoCredits(): Double {
        return payment_display?.sumOf {

            // we parse the amount in the format "$33.11"
            val amount = it.amount?.replace("$", "")?.toDouble()

            val display = it.display

            // we check if there is "credits" in the string and ignore those values for the sum
            if (display?.contains("credits") == true) {
                0.0
            } else {
                amount ?: 0.0
            }
        } ?: 0.0
    }

    fun toRentalHistory(): RentalHistory {

        // payments may be empty, which is its default; an empty string is used then.
        val paymentLastFourDigits = payments.firstOrNull()?.payment_last_four_digits ?: ""

        return RentalHistory(
            id,
            vehicle_id,
            booked_date_time,
            end_date_time,
            start_location,
            end_location,
            listOf(
                RentalPayments(
                    paymentLastFourDigits,
                    totalNoCredits(),
                    payment_display ?: emptyList(),
                    TotalToCharge(total_to_charge_display.replace("$", "").toDouble())
                )
            ),
            status
        )
    }
}
