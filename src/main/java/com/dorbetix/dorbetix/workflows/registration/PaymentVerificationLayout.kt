/*
 * Orders the two payment steps; their ordinals drive forward and back navigation.
 */
package com.dorbetix.dorbetix.workflows.registration

enum class PaymentVerificationLayout {
    PAYMENT_DETAILS,
    BILLING_ADDRESS
}
