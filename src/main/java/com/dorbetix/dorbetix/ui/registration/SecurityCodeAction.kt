/*
 * Action of the security code help dialog: dismisses it by its tag.
 */
package com.dorbetix.dorbetix.ui.registration

internal class SecurityCodeAction(private val options: SecurityCodeDialogOptions) : () -> Unit {
    override fun invoke() {
        options.view.dismissDialog("security code")
    }

}
