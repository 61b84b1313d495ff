/*
 * Groups a trip's fare, total to charge, card and payment display lines.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class TripCost(
    val fare: Double,
    val total_to_charge: Double = 0.0,
    val card: TripCard,
    val payment_display: List<PaymentDisplay>
)
