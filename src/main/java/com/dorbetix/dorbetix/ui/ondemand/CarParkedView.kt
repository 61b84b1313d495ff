/*
 * Runs the on-demand car hold screen. It inflates a layout whose CarHoldInfo panel sends button
 * taps either to the presenter or to local dialog and link helpers. Once attached, it subscribes
 * to presenter streams on the main thread to fill in car details, the timer, control visibility,
 * signal availability, reservation state, failures and the destination. Dialogs are requested by
 * string tag, and onCreateDialog must know each tag or it throws IllegalStateException.
 * onCreateView has to run before onAttach, because every subscription writes into holdInfo.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.StandardDialog
import com.dorbetix.dorbetix.workflows.ondemand.CarParkedEvents
import com.dorbetix.dorbetix.workflows.ondemand.CarParkedPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

class CarParkedView : DialogHostView<CarParkedPresenter>() {

    private lateinit var root: View
    /**
     * Assigned only in onCreateView; any access before that throws
     * UninitializedPropertyAccessException, so subscriptions must not start earlier.
     */
    private lateinit var holdInfo: CarHoldInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_car_parked, container, false)

        holdInfo = root.findViewById(R.id.holdInfo)
        // Some taps go straight to presenter.handler and others to presenter methods, so changes
        // to navigation and to hold logic land in different places.
        holdInfo.onEnterDestinationClicked { presenter.handler.enterDestination() }
        holdInfo.onSignalClicked { presenter.onSignalClicked() }
        holdInfo.onEnterpinClicked { presenter.handler.enterPinClicked() }
        holdInfo.onUnlockClicked { presenter.onUnlockClicked(it) }
        holdInfo.onLockClicked { lockCar(it) }
        holdInfo.onCancelClicked { cancelHold() }
        // The "END_TRIP" tag must match the branch of the same name in onCreateDialog.
        holdInfo.onEndTripClicked { showDialog(true, "END_TRIP") }
        holdInfo.onHelpClicked { showHelp() }
        // Retry goes through the handler's cancel path instead of repeating the failed request.
        holdInfo.onRetryClicked { presenter.handler.onCancel() }

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Subscribing here, not in onCreateView, ties the streams to the attached view, and
        // addDisposables collects every subscription.
        subscriptions()
    }

    private fun subscriptions() {
        // Each stream switches to the main thread before it touches holdInfo, because those are
        // Android views.
        addDisposables(
                // data
                presenter
                        .rental
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { it -> holdInfo.setCarDetails(it.plate, it.image ?: "", it.address) },

                presenter
                        .tickTime
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { tick -> holdInfo.updateTimer(tick) },
                                { it.log("Error on rental hold timer") }),

                presenter
                        .showControlPanel
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { visible -> holdInfo.enableControls(visible) },

                presenter
                        .signalEnabled
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { enable -> holdInfo.isSignalEnable = enable },

                presenter.showDialog
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { showDialog(tag = it) },

                // reservation state
                presenter.showRentalOrFailure
                        .observeOn(AndroidSchedulers.mainThread())
                        .distinctUntilChanged()
                        .subscribe(this::reservationState),

                // rental failure
                presenter.showRentalFailure
                        .observeOn(AndroidSchedulers.mainThread())
                        .distinctUntilChanged()
                        .subscribe(this::reservationFailed),

                // destination
                presenter.routeDetails
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { holdInfo.setEnterDestination(it.dst?.toString() ?: "") }
        )
    }

    private fun reservationState(state: HoldPanelState) {
        // simpleName is null for anonymous classes, so the log tag then falls back to "Anonymous".
        val c = this::class.simpleName
        Log.d(c ?: "Anonymous", "Proceeding to hold info panel $state")
        // A null error makes the panel show the plain state. Failures come only from
        // reservationFailed.
        holdInfo.showState(state, null)
    }

    private fun reservationFailed(error: RNException) {
        // Every failure is shown as HoldPanelState.Other with the error attached, whatever state
        // the panel had before.
        holdInfo.showState(HoldPanelState.Other, error)
    }

    // ===== callbacks =====

    private fun lockCar(state: HoldPanelState) {
        presenter.onLockClicked(state)
    }

    private fun cancelHold() {
        // Logged before the dialog opens, so a cancel that is then declined is still recorded.
        presenter.logCancelHold()
        showDialog(true, "CANCEL_RENTAL")
    }

    /**
     * When the view has no activity, the safe call skips opening the link and returns null.
     */
    private fun showHelp() = activity?.openLink(R.string.drive_hold_help_url)

    // ===== Dialogs =====

    override fun onCreateDialog(tag: String) =
            when (tag) {
                "LOCK_RENTAL",
                "CANCEL_RENTAL" ->
                    ConfirmationDialog(activity) {
                        // The same dialog serves both the lock and the cancel tags, and confirming
                        // always calls onHoldCancelled.
                        positive = { presenter.onHoldCancelled() }
                        positiveText = getString(R.string.yes)
                        title = getString(R.string.drive_dialog_text_header)
                        message = getString(R.string.drive_dialog_text_message)
                        negativeText = getString(R.string.no)
                        // The dialog follows presenter.dialogStatus to choose between the success
                        // and error text and icons below. A success also asks the handler for a
                        // cancellation reason.
                        subscription = presenter.dialogStatus
                        doOnFinish = { dismissDialog("CANCEL_RENTAL") }
                        doOnSuccess = { presenter.handler.showCancellationReason() }
                        successText = getString(R.string.reservation_cancellation_success)
                        successIcon = R.drawable.ic_circle_check
                        errorText = getString(R.string.reservation_cancellation_failure)
                        errorIcon = R.drawable.ic_circle_x
                        isConfirmationButtonVisible = false
                    }

                "END_TRIP" ->
                    ConfirmationDialog(activity) {
                        // Here the positive button only closes the dialog, while the negative
                        // button ends the trip by calling the handler's onLock with both flags
                        // true.
                        positive = { dismissDialog("END_TRIP") }
                        positiveText = getString(R.string.reservation_end_trip_positive)
                        title = getString(R.string.reservation_end_trip_title)
                        negative = { presenter.handler.onLock(true, true) }
                        negativeText = getString(R.string.reservation_end_trip_negative)
                    }

                "NO_SIGNALS" ->
                    StandardDialog(activity) {
                        // This text is fixed in code, unlike the other dialogs, which read string
                        // resources.
                        message = "You have exhausted the number of times you can signal the car"
                    }

                else -> throw IllegalStateException()
            }

}
