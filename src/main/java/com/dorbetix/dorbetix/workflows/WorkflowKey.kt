package com.dorbetix.dorbetix.workflows

// workflows that can be attached to from anywhere
enum class WorkflowKey {
    /**
     * Adding a key requires a new branch in makeCoordinator, whose when is exhaustive.
     */
    MAIN,
    REGISTRATION,
    LOGIN,
    NAVIGATION,
    DRIVE_RESERVATION,
    RIDE,
    DRIVER_REGISTRATION,
    PROFILE_MANAGEMENT,
    SCHEDULE_RIDE,
    SCHEDULED_DRIVE,
    SCHEDULE_RENTAL
}
