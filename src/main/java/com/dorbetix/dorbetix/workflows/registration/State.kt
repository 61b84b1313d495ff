/*
 * The states of the registration state machine, from the first event at START through to the end
 * at FINISH.
 */
package com.dorbetix.dorbetix.workflows.registration

enum class State {
    START,
    ACCOUNT_CREATION,
    PIN_VERIFICATION,
    PAYMENT_INTRO,
    PAYMENT_VERIFICATION,
    PROMO_ENTRY,
    RIDE_ONLY,
    DRIVE,
    LICENSE_VERIFICATION,
    AGREE,
    SUMMARY,
    COMPLETE,
    FINISH
}
