/*
 * Holds a fee amount as a Double; currency defaults to USD and type to FeeType.ACTUAL's name.
 */
package com.dorbetix.model.business

data class ReservationFee(
        val amount: Double,
        val currency: String = "USD",
        val type: String = FeeType.ACTUAL.name)
