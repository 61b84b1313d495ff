/*
 * Shows the ride-only registration screen. Its finish button signs up for rides, its license
 * button moves to license verification, and its close button logs the close and then raises an
 * exit confirmation. That confirmation is built in onCreateDialog: the positive button and the
 * finish callback both dismiss it, and the negative button saves and exits through the presenter.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.registration.RideOnlyPresenter

class RideOnlyView : DialogHostView<RideOnlyPresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?) : View {
        // The inflated view stays local because nothing after setup looks up views again, unlike
        // the summary screen's root field.
        val view: View = inflater.inflate(R.layout.view_ride_only, container, false)

        view.findViewById<Button>(R.id.finishBtn).setOnClickListener{ presenter.signupForRide() }
        view.findViewById<ImageView>(R.id.closeBtn).setOnClickListener { close() }
        view.findViewById<Button>(R.id.gotoLicenseBtn).setOnClickListener{ presenter.gotoLicenseVerification() }

        return view
    }

    /**
     * The close is logged before the dialog opens, so it is recorded even when the user then
     * continues.
     */
    private fun close() {
        presenter.logClose()
        showDialog(true)
    }

    override fun onCreateDialog(tag: String): Dialog {
        return ConfirmationDialog(activity) {
            setPositive { dismissDialog() }
            positiveText = getString(R.string.registration_modal_continue)
            // The negative choice saves progress and leaves registration.
            setNegative { presenter.saveAndExit() }
            negativeText = getString(R.string.registration_save_exit)
            message = getString(R.string.registration_exit_window_message)
            title = getString(R.string.registration_exit_window_title)
            setDoOnFinish { dismissDialog() }
        }
    }
}
