/*
 * Callbacks from the PIN screen: saving and leaving, or a created PIN.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

interface PinCreationEvents {
    fun saveAndExit()
    fun pinCreated()
}
