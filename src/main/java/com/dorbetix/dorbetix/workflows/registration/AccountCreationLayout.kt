/*
 * Lists the registration screens in order, each with its analytics name. The presenter moves
 * forward and back by ordinal, so the order of declaration sets the navigation order.
 */
package com.dorbetix.dorbetix.workflows.registration

enum class AccountCreationLayout(val analyticsName: String) {
    STEPS_TO_JOIN("00-c-four-steps"),
    NAME_ENTRY("00-d-account-info"),
    EMAIL_PASSWORD("00-f2-password-complete"),
    /**
     * onNextClick advances only up to this entry, so no later entry is reached by Next.
     */
    PHONE_VALIDATION("00-g-phone-number"),
    PHONE_NUMBER_DUPLICATE("00-g3-phone-number-duplicate"),
    CANCEL_DIALOG("00-i5-cancel-registration-process"),
    PAYMENT_DETAILS("00-i-payment-details"),
    CREDIT_CARD_ENTRY("00-j-credit-card"),
    CARD_ENTRY_COMPLETE("00-j2-credit-card-complete"),
    BILLING_ADDRESS("00-k-billing-address"),
    UNABLE_TO_VERIFY("00-k2-unable-to-verify")
}
