/*
 * Shows the ride-only registration summary screen and wires its close, confirm and link buttons to
 * the presenter. When attached, it listens to the presenter's signupPromo stream on the main
 * thread; each promotion reveals the promo group and fills in its coupon label and credit amount.
 * Closing notifies the presenter and then calls showDialog. onCreateDialog supplies a confirmation
 * dialog that either dismisses itself to continue or saves and exits through the presenter's
 * handler.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.dorbetix.model.services.dorbetix.endpoints.Promotion
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.registration.RideOnlySummaryPresenter
import com.dorbetix.dorbetix.workflows.registration.SummaryEvents

import io.reactivex.android.schedulers.AndroidSchedulers

class RideOnlySummaryView : DialogHostView<RideOnlySummaryPresenter>() {
    /**
     * Assigned in onCreateView and read later by setPromoLayout, so a promotion must not arrive
     * before the view is inflated.
     */
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_registration_ride_summary, container, false)

        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener { closeSummaryView() }
        root.findViewById<Button>(R.id.confirmBtn).setOnClickListener { presenter.onContinue() }
        root.findViewById<LinkButton>(R.id.linkActionBtn).setOnClickListener { presenter.onLinkClicked() }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // observeOn moves each emission to the main thread because setPromoLayout changes views.
        // The subscription is passed to addDisposables instead of being kept in a field.
        addDisposables(
            presenter.signupPromo
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setPromoLayout)
        )
    }

    private fun closeSummaryView() {
        presenter.closeSummary()
        showDialog()
    }

    private fun setPromoLayout(promotion: Promotion) {
        root.findViewById<Group>(R.id.promoGroup).visible()
        // activity is nullable, so if the view has no activity the label text becomes null.
        // Otherwise the coupon code is inserted into the label string.
        root.findViewById<TextView>(R.id.promo).text = activity?.getString(R.string.registration_promo_label, promotion.coupon_code)
        // toInt drops any fraction, so an amount of 12.75 is shown as "12".
        root.findViewById<TextView>(R.id.promoValue).text = "${promotion.credit_total_amount.toInt()}"
    }

    override fun onCreateDialog(tag: String): Dialog {
        return ConfirmationDialog(activity) {
            setPositive { dismissDialog() }
            positiveText = getString(R.string.registration_modal_continue)
            // Save-and-exit goes through presenter.handler, whereas RideOnlyView calls its
            // presenter directly.
            setNegative { presenter.handler.saveAndExit() }
            negativeText = getString(R.string.registration_save_exit)
            message = getString(R.string.registration_exit_window_message)
            title = getString(R.string.registration_exit_window_title)
            // The finish callback dismisses the dialog, just as the positive button does.
            setDoOnFinish { dismissDialog() }
        }
    }
}
