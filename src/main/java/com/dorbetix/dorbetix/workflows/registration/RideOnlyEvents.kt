/*
 * The callbacks RideOnlyPresenter forwards after logging each ride-only click.
 */
package com.dorbetix.dorbetix.workflows.registration

interface RideOnlyEvents {
    fun saveAndExit()
    fun gotoLicenseVerification()
    fun signupForRide()
}
