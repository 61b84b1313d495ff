/*
 * Fills a ConfirmationDialogOptions for the exit prompt of PaymentVerificationView. The positive
 * button runs ExitPositiveAction, the negative save-and-exit button runs ExitSaveAction, and
 * finishing runs ExitFinishAction. Each action gets this object so it can reach the view.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialogOptions

internal class ExitConfirmationDialogOptions(val view: PaymentVerificationView) : (ConfirmationDialogOptions) -> Unit {
    override fun invoke(options: ConfirmationDialogOptions) {
        options.positive = ExitPositiveAction(this)
        options.positiveText = view.getString(R.string.registration_modal_continue)
        options.doOnFinish = ExitFinishAction(this)
        options.negative = ExitSaveAction(this)
        options.negativeText = view.getString(R.string.registration_save_exit)
        options.message = view.getString(R.string.registration_exit_window_message)
        options.title = view.getString(R.string.registration_exit_window_title)
    }

}
