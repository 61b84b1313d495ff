/*
 * Callbacks for the two account actions, sign-in and sign-up, that onboarding presenters hold.
 */
package com.dorbetix.dorbetix.workflows.onboarding.drive

interface FTUEEvents {
    fun onSignIn()
    fun onSignUp()
}
