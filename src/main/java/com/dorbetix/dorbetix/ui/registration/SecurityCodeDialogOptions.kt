/*
 * Fills the security code help dialog with a title, a help message and a security-code icon. Its
 * single OK action runs SecurityCodeAction, which dismisses the dialog by tag.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.ActionDialogOptions

internal class SecurityCodeDialogOptions(val view: PaymentVerificationView) : (ActionDialogOptions) -> Unit {
    override fun invoke(options: ActionDialogOptions) {
        options.action = SecurityCodeAction(this)
        options.actionText = view.getString(android.R.string.ok)
        options.icon = R.drawable.ic_content_securitycode
        options.message = view.getString(R.string.registration_payment_security_help)
        options.title = view.getString(R.string.registration_payment_security)
    }


}
