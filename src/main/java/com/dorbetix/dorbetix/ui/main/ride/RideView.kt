/*
 * Drives the main ride screen: destination field, ETA, fare estimate, request button, searching
 * indicator and a sliding panel, all fed by presenter streams. Views are looked up in onCreateView
 * and presenter streams are subscribed in onAttach on the main thread, so every lateinit field
 * must be set before attach. The ride state switches between request mode and searching mode, and
 * searching mode locks panel touch and the destination input. Dialogs are raised by tag through
 * showDialog and built in onCreateDialog, so the two must use the same tags. The panel's touch
 * lock is saved with the view state and restored.
 */
package com.dorbetix.dorbetix.ui.main.ride

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.bluelinelabs.conductor.Controller
import com.google.android.material.textfield.TextInputLayout
import com.dorbetix.model.util.Optional
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.ReflectiveSlidingPanel
import com.dorbetix.dorbetix.workflows.main.NoDriver
import com.dorbetix.dorbetix.workflows.main.RidePresenter
import com.dorbetix.dorbetix.workflows.main.RideState
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.android.schedulers.AndroidSchedulers

private const val STATE_SLIDING_PANEL_LOCKED = "ride_sliding_panel"

private const val ERROR_MESSAGE = "ERROR_MESSAGE"


/**
 * View for ride screen.
 */
class RideView : DialogHostView<RidePresenter>() {
    /**
     * A constraint Group, so showing or hiding it toggles all of its referenced views at once.
     */
    private lateinit var searching: Group
    private lateinit var searchingText: TextView

    private lateinit var cancel: TextView
    private lateinit var cancelImage: View

    private lateinit var etaValue: TextView
    private lateinit var etaText: View
    private lateinit var etaIcon: View

    internal lateinit var est: View

    internal lateinit var price: TextView
    internal lateinit var dollar: View
    internal lateinit var rideRequestButton: Button

    /**
     * Clicks go to the presenter instead of editing in place; the field is disabled while
     * searching.
     */
    private lateinit var destinationInput: EditText
    // Flag for keeping track of whether or not the sliding panel is open
    var slidingPanelOpen = false

    // Destination view
    private lateinit var dst: EditText

    private lateinit var slidingPanel: ReflectiveSlidingPanel

    /**
     * RETAIN_DETACH keeps the inflated view and these fields across detach, so onCreateView is not
     * rerun on reattach while onAttach resubscribes each time.
     */
    init {
        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {

        val root = inflater.inflate(R.layout.view_ride, container, false)
        // Zeros mean no drawable on the top, end and bottom sides.
        root.findViewById<EditText>(R.id.rideDestinationInput)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_route, 0, 0, 0)

        cancel = root.findViewById(R.id.cancel)
        cancelImage = root.findViewById(R.id.cancelImage)
        etaValue = root.findViewById(R.id.etaValue)
        etaText = root.findViewById(R.id.etaText)
        etaIcon = root.findViewById(R.id.etaIcon)
        price = root.findViewById(R.id.price)
        dollar = root.findViewById(R.id.dollar)
        est = root.findViewById(R.id.estText)
        // The !! throws if the TextInputLayout holds no EditText.
        dst = root.findViewById<TextInputLayout>(R.id.rideDestination).editText!!
        searchingText = root.findViewById(R.id.searchingText)
        searching = root.findViewById(R.id.searching)
        rideRequestButton = root.findViewById(R.id.rideRequestBtn)
        rideRequestButton.setOnClickListener { presenter.rideRequestClicked() }
        cancel.setOnClickListener{ presenter.showCancelDialog()}
        destinationInput = root.findViewById(R.id.rideDestinationInput)
        destinationInput.setOnClickListener{presenter.enterDestinationClicked()}
        // The panel id is resolved from a different package's R class than the other views.
        slidingPanel = root.findViewById(com.dorbetix.carsharing.R.id.slidingPanel)
        slidingPanel.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener{
            override fun onPanelSlide(panel: View?, slideOffset: Float) {

            }

            override fun onPanelStateChanged(
                panel: View?,
                previousState: SlidingUpPanelLayout.PanelState?,
                newState: SlidingUpPanelLayout.PanelState?
            ) {
                // Collapsed clears the open flag and leaves the screen. Expanded sets the flag.
                // Other states leave it unchanged.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingPanelOpen = false
                    handleBack()
                }
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingPanelOpen = true
                }

            }
        })
        return root
    }
    override fun onAttach(view: View) {
        super.onAttach(view)
        subscriptions()
    }

    /**
     * Touch is off while searching, so saving it keeps the panel locked after restore.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        outState.apply {
            putBoolean("ride_sliding_panel", slidingPanel.isTouchEnabled())
        }
    }
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // A missing key reads as false, which leaves the panel untouchable.
        slidingPanel.setTouchEnabled(savedViewState.getBoolean("ride_sliding_panel"))
    }
    private fun subscriptions() {
        addDisposables(
            presenter.updateSlidingPanel()  // Subscription for update states
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    // Applies the requested state and then reports it back so the presenter keeps
                    // its copy in step.
                    slidingPanel.setPanelState(it)
                    presenter.storePanelState(it)

                },
            presenter.rideEta.observeOn(AndroidSchedulers.mainThread())
                .subscribe(::rideETA),
            presenter.routeDetails.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // A null destination clears the field.
                dst.setText(it.dst?.toString())
            },

            presenter.fareEstimate.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Price, dollar sign and estimate label toggle together on whether an estimate
                    // is present.
                    price.visibleOrHidden(it.isPresent)
                    dollar.visibleOrHidden(it.isPresent)
                    est.visibleOrHidden(it.isPresent)
                    it.ifPresent { value -> price.text = value.toString() }
                },
            presenter.rideState.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only Default and Searching change the views; any other state leaves them as
                    // they are.
                    when (it) {
                        RideState.Default -> {
                            rideRequestButton.visible()
                            searching.gone()
                            slidingPanel.setTouchEnabled(true)
                            destinationInput.isEnabled = (true)
                        }
                        RideState.Searching ->{
                            rideRequestButton.invisible()
                            searching.visible()
                            // Locking touch stops the user dragging the panel while a request is
                            // in flight.
                            slidingPanel.setTouchEnabled(false)
                            destinationInput.isEnabled = (false)
                        }
                        else -> {

                        }
                    }

                },
            presenter.requestButtonText.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // The stream carries a string resource id, not text.
                rideRequestButton.text = getString(it)
            },
            presenter.showCancelDialog.observeOn(AndroidSchedulers.mainThread())
                .subscribe { show ->
                    showDialog(show, CANCEL_RIDE)
                },
            presenter.errorMessage.observeOn(AndroidSchedulers.mainThread()).subscribe {
                val args = Bundle()
                // A NoDriver value and a String each open their own dialog; any other value is
                // ignored. The message goes into the bundle under the same key onCreateDialog
                // reads back.
                when (it) {
                    is NoDriver -> {
                        args.putString(NO_DRIVERS, getString(R.string.no_driver_matched_message))
                        showDialog(true, NO_DRIVERS, args)
                    }
                    is String -> {
                        args.putString("ERROR_MESSAGE", it)
                        showDialog(true, "ERROR_MESSAGE", args)
                    }
                }
            }
        )
    }

    /**
     * For example, a present 5 shows the icon, label and value formatted by ride_eta_text; an
     * absent value hides all three. With no activity the text becomes null.
     */
    private fun rideETA(eta: Optional<Int>) {
        etaIcon.visibleOrHidden(eta.isPresent)
        etaText.visibleOrHidden(eta.isPresent)
        etaValue.visibleOrHidden(eta.isPresent)
        eta.ifPresent {
            etaValue.text = activity?.getString(R.string.ride_eta_text, it)
        }
    }

    /**
     * Builds the dialog for the tag passed to showDialog; any tag not listed here throws.
     */
    override fun onCreateDialog(tag: String, bundle: Bundle?): Dialog = when (tag) {
        "ERROR_MESSAGE" -> InfoDialog(activity) {
            // Falls back to a fixed title when the bundle or its message is missing.
            setTitle(bundle?.get("ERROR_MESSAGE") as String? ?: "Unknown error")
            setActionText(getString(android.R.string.ok))
        }
        NO_DRIVERS -> {
            val dialog = ConfirmationDialog(activity) {
                setTitle(bundle?.get(NO_DRIVERS) as String? ?: "Unknown error")
                // Retrying clicks the request button, which goes through rideRequestClicked,
                // before telling the presenter a retry happened.
                setPositive {
                    rideRequestButton.performClick()
                    presenter.noDriverTryAgain()
                }
                setPositiveText(getString(R.string.try_again_button_title))

                // Scheduling asks the presenter's handler to schedule the ride and then reports
                // the choice.
                setNegative {
                    presenter.handler.apply {
                        scheduleRide()
                    }
                    presenter.noDriverScheduleYourRide()
                }
                setNegativeText(getString(R.string.schedule_ride_button_title))

                setDoOnFinish {
                    dismissDialog(NO_DRIVERS)
                }
            }
            dialog.apply {
                // Back or outside-touch dismissal counts as closing without a choice.
                setOnCancelListener {
                    presenter.noDriverClose()
                }
            }
        }
        CANCEL_RIDE -> {
            val dialog = ConfirmationDialog(activity) {
                // The trip is cancelled before the yes answer is reported.
                setPositive {
                    presenter.cancelTrip()
                    presenter.onRideCancelYes()
                }
                setNegative { presenter.onRideCancelNo() }
                setPositiveText(activity?.getString(R.string.trip_cancel_yes))
                setTitle(activity?.getString(R.string.trip_cancel_message))
                setNegativeText(activity?.getString(R.string.trip_cancel_no))
                // The dialog is given the presenter's dialogStatus stream along with the success
                // and error texts and icons set below.
                setSubscription(presenter.dialogStatus)

                // Finishing dismisses by tag and also tells the presenter the dialog is hidden, so
                // its showCancelDialog state stays in step.
                setDoOnFinish {
                    dismissDialog(CANCEL_RIDE)
                    presenter.hideCancelDialog()
                }

                setDoOnSuccess {

                }
                setSuccessText(activity?.getString(R.string.trip_cancel_successful_message))
                setSuccessIcon(R.drawable.ic_circle_check)

                setErrorText(activity?.getString(R.string.trip_cancel_error_message))
                setErrorIcon(R.drawable.ic_circle_x)
            }
            dialog.apply {
                // Dismissing by back or outside touch is reported separately from yes and no.
                setOnCancelListener { presenter.onRideCancelClosed() }
            }
        }

        else -> throw Exception("Unknown tag for dialog")
    }

    /**
     * Dialog tags; NO_DRIVERS is also the bundle key for the no-driver message.
     */
    companion object {
        private const val CANCEL_RIDE = "CANCEL_RIDE"
        private const val NO_DRIVERS = "no_drivers"

    }
}
