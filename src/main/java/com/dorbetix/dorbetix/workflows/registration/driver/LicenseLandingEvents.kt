package com.dorbetix.dorbetix.workflows.registration.driver

/**
 * @description An interface for all events that occur on the Drivers License Screen.
 */
interface LicenseLandingEvents {
    fun licenseSent()
    fun saveAndExit()
    /**
     * Default no-op, so implementers override it only if they support license renewal.
     */
    fun exitLicenseRenewal() {
        // no-op
    }
}
