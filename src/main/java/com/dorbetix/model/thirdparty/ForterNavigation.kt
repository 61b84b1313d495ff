/*
 * Screens whose names SLForterModel reports as ACCOUNT navigation events.
 */
package com.dorbetix.model.thirdparty

enum class ForterNavigation {
    Ride,
    RideSummary,
    DriveSummary,
    DamageReport,
    Login,
    PastTrip,
    FutureTrip
}
