package com.dorbetix.model.business

/**
 * Lists account creation outcomes: one success and seven failure stages.
 */
enum class AccountCreationStatus {
    SUCCESS,
    CUSTOMER_CREATE_FAIL,
    AUTH_FAIL,
    PHONE_REQUEST_PIN_FAIL,
    PHONE_VERIFICATION_FAIL,
    PAYMENT_CARD_FAIL,
    STRIPE_FAIL,
    BILLING_ADDRESS_FAIL
}
