/*
 * Lists the named states as plain enum constants with no data or behaviour. Ordinals follow
 * declaration order, so inserting or reordering entries changes every later ordinal.
 */
package com.dorbetix.dorbetix.workflows.main

enum class State {
    START,
    SHOW_INTRO,
    MAP,
    SHOW_ONBOARDING,
    DRIVE,
    DRIVE_ALT,
    RIDE,
    RIDE_SCHEDULE,
    ROUTE_DETAILS,
    ROUTE_DETAILS_DRIVE,
    ROUTE_DETAILS_RENTAL,
    UPDATE_AGREEMENT,
    EDIT_ADDRESS,
    EDIT_ADDRESS_DRIVE,
    UPDATE_PAYMENT,
    DRIVE_FTUE,
    DRIVE_UNAUTH_FTUE,
    RIDE_ONBOARDING,
    RIDE_ONBOARDING_UNAUTH,
    FILTER,
    CANCEL_REASON,
    CREATE_PIN,
    UPDATE_AGREEMENT_RIDE,
    UPDATE_AGREEMENT_DRIVE
}
