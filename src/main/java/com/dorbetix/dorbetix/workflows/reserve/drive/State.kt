/*
 * Enumerates the reserve drive workflow's steps; ordinals follow declaration order, START through
 * END.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

enum class State {
    START,
    RESERVE_PARKED,
    LOCKING,
    UNLOCKING,
    ENTER_PIN,
    START_CAR,
    RESERVE_TRIP,
    CHECK_RESULTS,
    ENDING,
    CONDITION_REPORT,
    TYPE_OF_DAMAGE,
    SEND_REPORT,
    RATE_TRIP,
    SUMMARY,
    RECEIPT,
    CANCELLING,
    RESERVE_OVERTIME,
    END
}
