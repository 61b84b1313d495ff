/*
 * A callback that calls callSupport on the account creation view when invoked.
 */
package com.dorbetix.dorbetix.ui.registration

class PhoneExistsSupportAction(private val view: AccountCreationView) : () -> Unit {
    override fun invoke() {

        view.callSupport()
    }
}
