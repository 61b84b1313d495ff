/*
 * Callbacks the onboarding presenter raises for closing, sign-up, sign-in and swipes.
 */
package com.dorbetix.dorbetix.workflows.onboarding

interface OnboardingEvents {
    fun onCloseOnboarding()
    fun onSignUp()
    fun onSignIn()
    fun onSwipe(screenName: String, direction: String)
}
