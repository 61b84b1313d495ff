/*
 * The callbacks the ride-only summary screen sends back to the registration workflow.
 */
package com.dorbetix.dorbetix.workflows.registration

interface SummaryEvents {
    fun editMailingAddress()
    fun saveAndExit()
    fun completeDriveSignup()
    fun signupComplete()
}
