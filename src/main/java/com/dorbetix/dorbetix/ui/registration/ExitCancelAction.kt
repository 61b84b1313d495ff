/*
 * A callback that dismisses the account creation view's dialog with the CANCEL value.
 */
package com.dorbetix.dorbetix.ui.registration

class ExitCancelAction (private val view: AccountCreationView): () -> Unit {
    override fun invoke() {
        view.dismissDialog(CANCEL)
    }
}
