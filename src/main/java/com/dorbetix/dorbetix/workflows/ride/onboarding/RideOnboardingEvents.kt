/*
 * Declares the three callbacks a handler implements: sign in, sign up, close.
 */
package com.dorbetix.dorbetix.workflows.ride.onboarding

interface RideOnboardingEvents {
    fun onSignIn()
    fun onSignUp()
    fun onCloseRideOnboarding()
}
