/*
 * Callbacks telling the host of agreement or save-and-exit.
 */
package com.dorbetix.dorbetix.workflows.registration

interface AgreementEvents {
    fun onAgreed()
    fun saveAndExit()
}
