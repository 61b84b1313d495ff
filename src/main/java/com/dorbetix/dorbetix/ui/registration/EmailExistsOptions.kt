/*
 * Fills a ConfirmationDialogOptions for an email that is already registered. The login-labelled
 * positive button runs EmailExistsLoginAction, and the go-back negative button runs
 * EmailExistsGoBackAction. The title and message come from the view's string resources.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialogOptions

class EmailExistsOptions (private val view: AccountCreationView  ): (ConfirmationDialogOptions) -> Unit  {
    override fun invoke(dialogOptions: ConfirmationDialogOptions) {

        dialogOptions.positive = EmailExistsLoginAction(view)
        dialogOptions.positiveText = view.getString(R.string.nav_item_login)
        dialogOptions.negative = EmailExistsGoBackAction(view)
        dialogOptions.negativeText = view.getString(R.string.action_go_back)
        dialogOptions.message = view.getString(R.string.registration_email_already_exists_message_label)
        dialogOptions.title = view.getString(R.string.registration_email_already_exists_header_label)

    }
}
