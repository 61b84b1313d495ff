package com.dorbetix.dorbetix.ui.registration

/**
 * Negative action of the exit dialog. The presenter handles the save-and-exit step.
 */
class ExitSaveAction (private val view: AccountCreationView): () -> Unit {

    override fun invoke() {
        view.presenter.logSaveAndExit()
    }
}
