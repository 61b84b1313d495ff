/*
 * Callbacks that end registration or continue into drive signup.
 */
package com.dorbetix.dorbetix.workflows.registration

interface CompletionEvents {
    fun onRegistrationComplete()
    fun completeDriveSignup()
}
