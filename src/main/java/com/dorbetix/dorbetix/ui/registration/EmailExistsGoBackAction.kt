/*
 * A dialog button callback whose invocation calls goBack on the account creation view.
 */
package com.dorbetix.dorbetix.ui.registration

class EmailExistsGoBackAction(private val view: AccountCreationView) : () -> Unit {
    override fun invoke() {

        view.goBack()
    }
}
