/*
 * Continue button: the presenter's dismissDialog runs first, then the view dismisses its "cancel"
 * dialog.
 */
package com.dorbetix.dorbetix.ui.registration

internal class ExitPositiveAction(private val options: ExitConfirmationDialogOptions) : () -> Unit {
    override fun invoke() {
        options.view.presenter.dismissDialog()
        options.view.dismissDialog("cancel")
    }

}
