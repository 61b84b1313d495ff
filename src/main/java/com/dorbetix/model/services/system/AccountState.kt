/*
 * Lists the account states that accountState returns and updateAccountState stores.
 */
package com.dorbetix.model.services.system

enum class AccountState {
    START,
    CUSTOMER_CREATED,
    AUTHENTICATED,
    PHONE_VALIDATED,
    STRIPE_VERIFIED,
    TOKEN_UPDATED,
    LICENSE_VERIFIED,
    PIN_CREATED,
    TOS_ACCEPTED,
    FEE_ACCEPTED,
    DRIVE_READY,
    BLOCKED
}
