/*
 * Acknowledge button of the payment error dialog: tells the presenter the failure was
 * acknowledged.
 */
package com.dorbetix.dorbetix.ui.registration

internal class PaymentErrorAction(private val options: PaymentErrorDialogOptions) : () -> Unit {
    override fun invoke() {
        options.view.presenter.onVerificationFailureAcknowledged()
    }

}
