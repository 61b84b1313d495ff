package com.dorbetix.dorbetix.ui.registration

internal class ExitSaveAction(private val options: ExitConfirmationDialogOptions) : () -> Unit {
    override fun invoke() {
        // Unlike the other exit actions, this does not close the "cancel" dialog itself.
        options.view.presenter.saveAndExit()
    }
}
