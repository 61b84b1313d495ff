/*
 * Fills the payment error dialog with a fixed title and an empty message. It has one acknowledge
 * button wired to PaymentErrorAction, and the positive button is hidden, so the error text itself
 * is never displayed.
 */
package com.dorbetix.dorbetix.ui.registration

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.ui.custom.StandardDialogOptions

internal class PaymentErrorDialogOptions(val view: PaymentVerificationView) : (StandardDialogOptions) -> Unit {
    override fun invoke(options: StandardDialogOptions) {
        options.message = ""
        options.title = view.getString(R.string.registration_payment_error)
        options.negativeText = view.getString(R.string.action_got_it)
        options.negative = PaymentErrorAction(this)
        options.hidePositive = true
    }
}
