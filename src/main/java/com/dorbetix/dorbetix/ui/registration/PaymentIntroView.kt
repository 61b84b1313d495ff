/*
 * Runs the payment intro step of registration, where the user can add a promo code, continue, or
 * leave through a confirmation dialog. onCreateView wires the three controls, and onAttach
 * subscribes to the presenter's code stream to switch the screen between the promo link and the
 * applied-code group. Both dialogs are built on demand by tag in onCreateDialog. Every path that
 * opens one first dismisses both tags, so the two don't stack.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.InputDialog
import com.dorbetix.dorbetix.workflows.registration.PaymentIntroPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

private const val CANCEL_DIALOG = "cancel dialog"
private const val PROMO_DIALOG = "promo"

class PaymentIntroView : DialogHostView<PaymentIntroPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        inflater.inflate(R.layout.view_payment_intro, container, false).apply {
            findViewById<TextView>(R.id.promo)
                .setOnClickListener { addPromo() }
            findViewById<ImageView>(R.id.close).setOnClickListener { cancel() }
            findViewById<Button>(R.id.next).setOnClickListener { onContinue() }
        }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Emissions are moved to the main thread because they update views, and the subscription
        // is handed to addDisposable.
        val subscription = presenter.code
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ code ->

                view.findViewById<TextView>(R.id.promo).visibleOrGone(code.isEmpty())
                // An empty code shows the promo link and hides the group. A code such as "SAVE10"
                // does the reverse and is written into promoValue. promoSuccess runs on every
                // emission, the empty one included.
                view.findViewById<Group>(R.id.promoGroup).visibleOrGone(code.isNotEmpty())
                view.findViewById<TextView>(R.id.promoValue).text = code
                presenter.promoSuccess()
            },
                { log(it, this::class.simpleName ?: "Anonymous", "Couldn't get promo codes") })
        addDisposable(subscription)
    }


    /**
     * Back is always consumed: it replaces any open dialog with the exit confirmation instead of
     * leaving the screen.
     */
    override fun handleBack(): Boolean {
        dismissAllDialogs()
        showDialog(true, CANCEL_DIALOG)
        return true
    }

    override fun onCreateDialog(tag: String): Dialog =
        when (tag) {
            CANCEL_DIALOG -> ConfirmationDialog(activity) {
                // Continuing only closes the confirmation; the flow is left only through the
                // negative save-and-exit button, via the presenter's handler.
                positive = { dismissDialog(CANCEL_DIALOG) }
                positiveText = getString(R.string.registration_modal_continue)
                negative = { presenter.handler.saveAndExitIntro() }
                negativeText = getString(R.string.registration_save_exit)
                message = getString(R.string.registration_exit_window_message)
                title = getString(R.string.registration_exit_window_title)
                doOnFinish = { dismissDialog(CANCEL_DIALOG) }
            }
            PROMO_DIALOG -> InputDialog(activity) {
                // Entered text goes to applyPromoCode, and the dialog is given presenter.status as
                // its subscription.
                action = presenter::applyPromoCode
                negative = {
                    presenter.cancelPromoDialog()
                    dismissDialog()
                }
                subscription = presenter.status
                message = getString(R.string.promo_modal_message)
                hintText = getString(R.string.promo_modal_textfield)
                inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                emptyInput = getString(R.string.promo_code_empty_hint)
                failureText = getString(R.string.promo_code_error)
            }
            else -> error("Unknown dialog tag")
        }

    private fun onContinue() {
        // The code sent on is whatever promoValue shows, and that text is set only from the
        // presenter's code stream.
        view?.findViewById<TextView>(R.id.promoValue)?.text.also {
            presenter.onContinue(it.toString())
        }
    }

    private fun cancel() {
        // The presenter is told about the close before the confirmation appears, so it runs even
        // if the user then chooses to continue.
        presenter.close()
        dismissAllDialogs()
        showDialog(true, CANCEL_DIALOG)
    }

    private fun addPromo() {
        presenter.logPromoClicked()
        dismissAllDialogs()
        showDialog(true, PROMO_DIALOG)
    }

    private fun dismissAllDialogs() {
        // Both tags are dismissed whichever one is showing.
        dismissDialog(CANCEL_DIALOG)
        dismissDialog(PROMO_DIALOG)
    }
}
