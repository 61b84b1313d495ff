/*
 * Callbacks a handler implements for PIN verification success and save-and-exit.
 */
package com.dorbetix.dorbetix.workflows.registration

interface PinVerificationEvents {

    fun onPinVerified()

    fun saveAndExit()
}
