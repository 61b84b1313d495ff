/*
 * Fills a ConfirmationDialogOptions for a phone number that is already in use. The positive
 * button, labelled with the support action string, runs PhoneExistsSupportAction. The
 * close-labelled negative button runs PhoneExistsCloseAction. The title, message and labels all
 * come from the view's string resources.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialogOptions

class PhoneExistsOptions (private val view: AccountCreationView  ): (ConfirmationDialogOptions) -> Unit  {
    override fun invoke(dialogOptions: ConfirmationDialogOptions) {

        dialogOptions.title = view.getString(R.string.registration_phone_already_exists_header_label)
        dialogOptions.message = view.getString(R.string.registration_phone_already_exists_message_label)
        dialogOptions.positiveText = view.getString(R.string.registration_phone_already_exists_action_support)
        dialogOptions.positive = PhoneExistsSupportAction(view)
        dialogOptions.negativeText = view.getString(R.string.registration_phone_already_exists_action_close)
        dialogOptions.negative = PhoneExistsCloseAction(view)
    }
}
