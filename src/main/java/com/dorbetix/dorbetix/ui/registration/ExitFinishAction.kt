/*
 * Closes the view's "cancel" dialog when the exit confirmation finishes.
 */
package com.dorbetix.dorbetix.ui.registration

internal class ExitFinishAction(private val options: ExitConfirmationDialogOptions) : () -> Unit {
    override fun invoke() {
        options.view.dismissDialog("cancel")
    }

}
