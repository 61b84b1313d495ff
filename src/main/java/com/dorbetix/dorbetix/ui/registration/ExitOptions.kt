/*
 * Configures the exit confirmation dialog. Continue resumes signup, and save-and-exit runs
 * ExitSaveAction built from the view. doOnFinish dismisses with CANCEL through ExitCancelAction.
 * All labels are read from the view's string resources.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialogOptions

class ExitOptions (private val view: AccountCreationView): (ConfirmationDialogOptions) -> Unit {
    override fun invoke(dialog: ConfirmationDialogOptions) {
        with(dialog) {
            positive = ExitContinueAction(view)
            positiveText = view.getString(R.string.registration_modal_continue)
            negative = ExitSaveAction(view)
            negativeText = view.getString(R.string.registration_save_exit)
            message = view.getString(R.string.registration_exit_window_message)
            title = view.getString(R.string.registration_exit_window_title)
            doOnFinish = ExitCancelAction(view)
        }
    }
}
