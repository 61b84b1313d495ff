/*
 * Shows the registration summary screen, with the fee, the amount due, the address and an optional
 * promotion, and passes button taps to the presenter. onCreateView inflates the layout into root
 * and wires the close, info, confirm and link clicks. onAttach subscribes to the presenter's
 * streams on the main thread and writes each value into views found through root. The close and
 * info taps open dialogs by tag, and onCreateDialog builds them; any other tag throws. Fee updates
 * and promotion updates both set the due field, so the discount appears whichever arrives last.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.dorbetix.model.services.dorbetix.endpoints.Promotion
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.registration.SummaryPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The same tag opens the info dialog and selects its branch in onCreateDialog, so the two uses
 * must match.
 */
private const val DIALOG_KEY_CARD_INFO = "key_card_info"

class SummaryView : DialogHostView<SummaryPresenter>() {

    /**
     * Set in onCreateView; the subscriptions in onAttach and every helper read it, so they depend
     * on onCreateView having run first.
     */
    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.view_registration_summary, container, false)

        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            closeSummaryView()
        }

        // The presenter is notified before the info dialog is shown.
        root.findViewById<ImageView>(R.id.infoBtn).setOnClickListener {
            presenter.onInfoClicked()
            showDialog(
                true,
                DIALOG_KEY_CARD_INFO
            )
        }

        root.findViewById<Button>(R.id.confirmBtn).setOnClickListener {
            presenter.onContinue()
        }

        root.findViewById<LinkButton>(R.id.linkActionBtn).setOnClickListener {
            presenter.onLinkClicked()
        }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        addDisposables(
            //fee data
            presenter.registrationFee
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The fee first fills the fee and due fields with the full amount.
                    root.findViewById<TextView>(R.id.feeValue).text = presenter.formatDouble(it)
                    root.findViewById<TextView>(R.id.dueValue).text = presenter.formatDouble(it)
                    // If a promotion is already known, the due field is then overwritten with the
                    // discounted amount, so this line must stay after the one above.
                    presenter.signupPromo.value?.let(::setPromoLayout)
                },

            // set promo if any
            presenter.signupPromo
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::setPromoLayout),

            // set address
            presenter.address
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { root.findViewById<TextView>(R.id.addressTxt).text = it },

            //show progress
            presenter.showProgress
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::showProgress)
        )
    }

    private fun closeSummaryView() {
        presenter.closeSummary()
        // This literal tag must match the "cancel" branch in onCreateDialog.
        showDialog(true, "cancel")
    }

    private fun setPromoLayout(promotion: Promotion) {

        root.findViewById<Group>(R.id.promoGroup).visible()

        root.findViewById<TextView>(R.id.promo).apply {
            text = context.getString(R.string.registration_promo_label, promotion.coupon_code)
        }

        root.findViewById<TextView>(R.id.promoValue).apply {
            text = context.getString(
                R.string.registration_promo_minus,
                presenter.formatDouble(promotion.credit_total_amount)
            )
        }

        // Without a loaded fee, this returns after setting only the promo labels; the fee
        // subscriber reapplies the promotion later. A fee of 50.0 with 80.0 credit remaining gives
        // -30.0, which is shown as 0.0; with 20.0 credit it shows 30.0.
        var dueValue = (presenter.registrationFee.value ?: return) - promotion.credit_remaining_amount
        val dueValueTxt = presenter.formatDouble( if (dueValue < 0) 0.0 else dueValue )

        root.findViewById<TextView>(R.id.dueValue).apply {
            text = context.getString(
                R.string.registration_due_value_local,
                dueValueTxt
            )
        }

    }

    private fun showProgress(show: Boolean) {
        root.apply {
            // The confirm button and the loading views always take opposite visibility.
            findViewById<Button>(R.id.confirmBtn).visibleOrHidden(!show)
            findViewById<ProgressBar>(R.id.loading).visibleOrHidden(show)
            findViewById<TextView>(R.id.loadingText).visibleOrHidden(show)
        }
    }

    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            DIALOG_KEY_CARD_INFO -> ActionDialog(activity) {
                title = getString(R.string.registration_member_key_label)
                message = getString(R.string.registration_key_card_info)
                actionText = getString(R.string.action_got_it)
                // The info dialog dismisses itself using its own tag.
                action = { dismissDialog(tag) }
            }
            "cancel" -> ConfirmationDialog(activity) {
                positive = {
                    //get back to registration process
                    dismissDialog("cancel");
                }
                positiveText = getString(R.string.registration_modal_continue)

                negative = {
                    // saving data
                    presenter.handler?.saveAndExit()
                }
                negativeText = getString(R.string.registration_save_exit)

                message = getString(R.string.registration_exit_window_message)

                title = getString(R.string.registration_exit_window_title)

                // Finishing the dialog also dismisses it by the same tag, as the positive action
                // does.
                doOnFinish = { dismissDialog("cancel") }
            }
            else -> throw java.lang.IllegalArgumentException("dialog not found $tag")
        }
    }

}
