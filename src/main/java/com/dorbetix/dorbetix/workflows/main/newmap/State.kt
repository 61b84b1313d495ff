/*
 * Lists seven map states, declared in order from START to RIDE.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

enum class State {
    START,
    SERVICE_OVERVIEW,
    BROWSE_MARKET,
    SHOW_CAR,
    RENTAL,
    BUILD_RIDE,
    RIDE,
}
