/*
 * Groups a currency, a pricing id and a list of priced items; @SerializedName maps snake_case JSON
 * keys onto camelCase properties.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

data class PaymentItems(
        val currency: String,
        @SerializedName("payment_items")
        val paymentItems: List<PaymentItemsItem>,
        @SerializedName("pricing_id")
        var pricingId: String,
        var serviceId: Int?
)
