package com.dorbetix.model.business

import com.dorbetix.model.BuildConfig
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItemsItem

const val PREF_FILE = "drive_profile"


const val PAYMENT_TYPE_DRIVE = "drive"
const val PAYMENT_TYPE_PARK = "park"

const val DEFAULT_PRICING_UNIT = "min"

/**
 * Declared var so they can be reassigned at runtime; paymentItemDefaults reads their current
 * values.
 */
var DEFAULT_DRIVE_PRICE = BuildConfig.DEFAULT_DRIVE_PRICE
var DEFAULT_PARK_PRICE = BuildConfig.DEFAULT_PARK_PRICE

const val SELECTED_CAR_ID = "selected_car_id"

/**
 * The getter builds a new PaymentItems on every read, so each result reflects the current default
 * prices.
 */
val paymentItemDefaults: PaymentItems
    get() = PaymentItems(
            currency = "USD",
            pricing = listOf(
                    PaymentItemsItem(price = DEFAULT_DRIVE_PRICE,
                            unit = DEFAULT_PRICING_UNIT, id = PAYMENT_TYPE_DRIVE),
                    PaymentItemsItem(price = DEFAULT_PARK_PRICE,
                            unit = DEFAULT_PRICING_UNIT, id = PAYMENT_TYPE_PARK)),
            serviceId = "82dc7904ba4fa5bea5fd8298f52ca646",
            ttl = 1
    )
