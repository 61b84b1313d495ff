/*
 * A callback that calls tryDifferentNumber on the account creation view when invoked.
 */
package com.dorbetix.dorbetix.ui.registration

class PhoneExistsCloseAction(private val view: AccountCreationView) : () -> Unit {
    override fun invoke() {
        view.tryDifferentNumber()
    }
}
