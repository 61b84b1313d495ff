/*
 * A callback that asks the account creation view's presenter to navigate to login.
 */
package com.dorbetix.dorbetix.ui.registration

class EmailExistsLoginAction(private val view: AccountCreationView) : () -> Unit {
    override fun invoke() {

        view.presenter.navToLogin()
    }
}
