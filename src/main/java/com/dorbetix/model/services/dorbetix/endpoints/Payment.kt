/*
 * Holds payment details for JSON binding; every field is nullable and mutable, and snake_case keys
 * map to Kotlin names.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

/**
 * The numeric fare and total sit beside preformatted display strings, and the total fields are
 * read from the total_to_charge keys.
 */
class Payment(@SerializedName("card_last_four_digits")
              var cardLastFourDigits: String?,
              @SerializedName("card_type")
              var cardType: String?,
              var fare: Double?,
              @SerializedName("fare_to_display")
              var fareToDisplay: String?,
              @SerializedName("refunded_at_date_time")
              var refundedAtDateTime: String?,
              @SerializedName("total_to_charge")
              var total: Double?,
              @SerializedName("total_to_charge_display")
              var totalToDisplay: String?)
