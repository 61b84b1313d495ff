/*
 * Lists the workflow's steps from START to FINISH, grouped by the comments below. Ordinals follow
 * declaration order, so inserting or reordering constants changes ordinal values.
 */
package com.dorbetix.dorbetix.workflows.ondemand

enum class State {
    START,
    CAR_PARKED,
    UNLOCKING,

    // Damages
    DAMAGE_REPORT,
    LOOK_FOR_DAMAGE,
    TYPE_OF_DAMAGE,
    SEND_REPORT,

    // Trip Start
    ENTER_PIN,
    START_CAR,
    TRIP,
    UNLOCKING_DURING_TRIP,

    // Cancel Trip/Finish Trip
    CANCEL_REASON,
    LOCKING,
    CHECK_RESULTS,
    ENDING,

    // Feedback
    RATE_TRIP,
    RATE_VEHICLE,
    REQUEST_REVIEW,

    // Summary
    SUMMARY,
    RECEIPT,
    FINISH
}
