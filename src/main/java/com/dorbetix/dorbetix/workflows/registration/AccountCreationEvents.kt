/*
 * Callbacks the account-creation presenter uses to leave or finish.
 */
package com.dorbetix.dorbetix.workflows.registration

interface AccountCreationEvents {
    fun navToLogin()
    fun saveAndExit()
    fun onAccountCreated(password: String, phone: String)
}
