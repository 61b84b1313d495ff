/*
 * A callback that resumes signup on the account creation view when invoked.
 */
package com.dorbetix.dorbetix.ui.registration

class ExitContinueAction (private val view: AccountCreationView  ): () -> Unit {
    override fun invoke() {
        view.resumeSignup()
    }
}
