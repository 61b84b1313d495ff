package com.dorbetix.model.business

const val VALID_UNTIL_FETCH_COUNT = 20
const val VALID_UNTIL_FETCH_DELAY = 5

const val VEHICLE_ID = "vehicle_id"
const val SERVICE_ID = "service_id"
const val CUSTOMER_ID = "customer_id"
/**
 * The V1 keys spell the same ids in camelCase instead of snake_case. The two sets are separate
 * keys and cannot be swapped.
 */
const val CUSTOMER_ID_V1 = "customerId"
const val SERVICE_ID_V1 = "serviceId"
const val VEHICLE_ID_V1 = "vehicleId"
const val PRICING_ID_V1 = "pricingId"
const val EXPAND = "expand"

const val CANCEL_REASON = "cancellation_reason"
const val CANCEL_AT = "cancelled_at"
const val RESERVATION_EXPIRED = "reservationTimeout"
const val PROMO_CODE = "promocode"

const val VEHICLE_TYPE = "vehicle_type"
