package com.dorbetix.model.business

import com.dorbetix.model.BuildConfig
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItemsItem
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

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

/**
 * The payment items in the form [paymentItemDefaults] lists them: the defaults carry their pricing
 * id where a service id would be and are tied to no service. The defaults never expire, so [ttl]
 * is not kept.
 */
@Suppress("UNUSED_PARAMETER")
private fun PaymentItems(currency: String, pricing: List<PaymentItemsItem>, serviceId: String, ttl: Int) =
        PaymentItems(currency = currency, paymentItems = pricing, pricingId = serviceId, serviceId = null)

private fun PaymentItemsItem(price: Double, unit: String, id: String) =
        PaymentItemsItem(amount = price, unit = unit, type = id)

/**
 * [paymentItemDefaults] under the name the drive model calls.
 */
@JvmName("paymentItemDefaultsOf")
fun getPaymentItemDefaults() = paymentItemDefaults

/**
 * The car of this response. When the response names no services, the car takes the given nearby
 * services, so it can still be priced and reserved through them.
 */
fun DriveCarResponse.toDriveCar(services: List<SharedService> = listOf()): DriveCar =
        makeCarFromResponse(this).let { car ->
            if (serviceIds.isNullOrEmpty() && services.isNotEmpty()) {
                car.copy(services = services.map { it.id.toInt() })
            } else {
                car
            }
        }
