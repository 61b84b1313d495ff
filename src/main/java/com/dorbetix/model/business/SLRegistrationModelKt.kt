package com.dorbetix.model.business

private const val REGISTRATION = "registration"

const val VERIFICATION_CODE = "verification_code"

/**
 * These are literal key names, so changing their spelling changes the keys sent or stored.
 */
const val PAYMENT_CARD_TOKEN = "paymentCardToken"
const val EMAIL = "email"
const val PASSWORD = "password"
const val FIRST_NAME = "firstName"
const val LAST_NAME = "lastName"
const val PHONE_NUMBER = "phoneNumber"

const val RETRY_COUNT = 5
const val FETCH_DELAY = 1
