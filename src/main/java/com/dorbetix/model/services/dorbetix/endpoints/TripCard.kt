/*
 * Trip card summary, where Gson maps card_type and last_four_digits to type and cc.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class TripCard(
    @SerializedName("card_type")
    val type: String,
    @SerializedName("last_four_digits")
    val cc: String
)
