/*
 * Sealed branch of GlobalEvent for deep-link events, so they reach workflows along the same path
 * as other global events. A when over DeepLink subtypes can be exhaustive.
 */
package com.dorbetix.dorbetix.workflows

sealed class DeepLink: GlobalEvent() {
    /**
     * Compile-time String constants are inlined at use sites, so callers must be recompiled after
     * changing a value.
     */
    companion object {
        const val DEEPLINK_TAG = "Deeplink"
        const val DEEPLINK_TYPE = "deeplink_type"
        const val SIGNIN_SIGNUP = "deeplink.registration.login"
        const val INVITE_FRIEND = "deeplink.refer.friend"
        const val PROMOTION = "deeplink.promo"
        const val ACCOUNT_SCREEN = "deeplink.myaccount"
        const val RIDESCREEN = "deeplink.ride"
        const val RIDESCREEN_DEST_ADDRESS = "address.dest"
        const val DRIVESCREEN_NEAREST_CAR_SELECTED = "deeplink.drive.nearestcar"
        const val SCHEDULE_RIDE = "deeplink.schedule.ride"
        const val PROMOTION_PROMO = "promo"
    }
}
