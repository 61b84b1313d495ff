package com.dorbetix.dorbetix.workflows.main

/**
 * The possible RideState values.
 */
enum class RideState {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes any ordering-based checks.
     */
    Default,
    Creating,
    Searching,
    Cancelling,
    Matched,
    Arrived,
    Riding,
    Finished
}
