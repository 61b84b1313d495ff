/*
 * Shows the in-progress ride screen. It displays the ride status, driver and car details and a
 * cancel button. It also has a preferences panel for quiet mode, radio station and temperature
 * that slides between a collapsed and an expanded constraint layout. onCreateView inflates the
 * layout, wires clicks to the presenter, seeds the preference controls from the cached customer
 * profile and captures both ConstraintSets; onAttach then restores the panel state and subscribes
 * to the presenter's streams to re-render views. The expanded flag is the shared state:
 * togglePersonalization flips it, bottomViewVisibility reads it to pick which panel controls show,
 * and several log calls receive it. Cancellation and no-show events open tagged dialogs that
 * onCreateDialog builds.
 */
package com.dorbetix.dorbetix.ui.ride

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.isVisible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.SwipeDownListener
import com.dorbetix.dorbetix.workflows.ride.NoShow
import com.dorbetix.dorbetix.workflows.ride.RideCancelled
import com.dorbetix.dorbetix.workflows.ride.TripPresenter

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers

class TripView : DialogHostView<TripPresenter>() {
    /**
     * True while the expanded preferences layout is applied. It is flipped by
     * togglePersonalization and onAttach, and the swipe handler forces it to true just before a
     * toggle.
     */
    private var expanded: Boolean = false
    /**
     * Quiet-mode labels read from resources in onCreateView; they must be set before any
     * personalization emission writes quietValue.
     */
    private lateinit var on: String
    private lateinit var off: String

    /**
     * These references are assigned near the end of onCreateView, so bottomViewVisibility and
     * togglePersonalization must not run before it; the swipe lambda reads cancel only when a
     * gesture fires, after assignment.
     */
    private lateinit var base: ConstraintLayout
    private lateinit var status: TextView
    private lateinit var cancel: View
    private lateinit var driverImage: CircleImageView
    private lateinit var driverName: TextView
    private lateinit var carImage: ImageView
    private lateinit var carMake: TextView
    private lateinit var carPlate: TextView
    private lateinit var phone: View
    private lateinit var rating: View

    /**
     * altConstraint holds the expanded layout from view_trip_expanded and normalConstraint the
     * inflated collapsed layout; togglePersonalization applies one of them to base.
     */
    private val altConstraint = ConstraintSet()
    private val normalConstraint = ConstraintSet()

    companion object {
        // Tags passed to showDialog and matched again in onCreateDialog and dismissDialog.
        private const val CANCEL_RIDE = "CANCEL_RIDE"
        private const val NO_SHOW = "NO_SHOW"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_trip, container, false)

        view.findViewById<ConstraintLayout>(R.id.cancel).setOnClickListener {
            presenter.onCancelRide()
        }

        view.findViewById<ImageView>(R.id.phone).setOnClickListener {
            presenter.callDriver()
            presenter.logCallDriver(expanded)
        }

        // togglePersonalization later replaces or clears tempSelector's listener; this first
        // assignment covers the view before onAttach runs.
        view.findViewById<View>(R.id.tempSelector).setOnClickListener { _ ->
            togglePersonalization()
        }

        view.findViewById<View>(R.id.quietSelector).setOnClickListener { _ ->
            togglePersonalization()
        }

        view.findViewById<View>(R.id.radioSelector).setOnClickListener { _ ->
            togglePersonalization()
        }

        view.findViewById<TextView>(R.id.radioValue).setOnClickListener { _ ->
            presenter.selectRadioStation()
            presenter.logChangeRadioStationPrefsOpen()
        }

        view.findViewById<ImageView>(R.id.radioAction).setOnClickListener { _ ->
            presenter.selectRadioStation()
            presenter.logChangeRadioStationPrefsOpen()
        }

        view.findViewById<CircleImageView>(R.id.driverImage).setOnClickListener { _ ->
            presenter.handler.onDriverClicked()
            presenter.logAboutDriverArrived(expanded)
        }

        view.findViewById<SeekBar>(R.id.tempSeek).apply {
            // Seven steps, 0 to 6; the personalization subscriber maps a temperature to a step as
            // (temperature - 64) / 2.
            max = 6
        }

        view.findViewById<SeekBar>(R.id.tempSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for programmatic progress changes too, so the label follows presenter
                // updates; the text is presenter.formatTemperature of the step plus a degree sign.
                view.findViewById<TextView>(R.id.tempValue).text = "${presenter.formatTemperature(progress)}\u00b0"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Only a finished touch sends the value to the presenter, so programmatic progress
            // changes update the label without calling setTemperature.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    presenter.setTemperature(seekBar.progress)
                }
                presenter.logSetTempPrefsOpen()
            }
        })

        // A swipe down collapses the panel only while the cancel button and temperature label are
        // visible; expanded is forced to true first so togglePersonalization takes its retract
        // branch, applies normalConstraint and leaves expanded false.
        view.findViewById<ConstraintLayout>(R.id.base).setOnTouchListener(SwipeDownListener(view.context) {
            if (cancel.isVisible() && view.findViewById<TextView>(R.id.tempText).isVisible()) {
                expanded = true
                togglePersonalization()
                presenter.logHidePrefs()
            }
        })

        on = getString(R.string.quiet_on)
        off = getString(R.string.quiet_off)

        val color = ContextCompat.getColor(view.context, R.color.support_blue)
        // Tints both the track and the thumb with support_blue, replacing their own colors through
        // SRC_IN.
        view.findViewById<SeekBar>(R.id.tempSeek).progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        view.findViewById<SeekBar>(R.id.tempSeek).thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // The cached profile may be missing; a default Personalization then supplies the radio
        // station name and temperature, while quiet mode falls back to the off label.
        val personalization = presenter.profile.getCachedCustomerProfile()?.personalization
        val empty = Personalization()

        view.findViewById<TextView>(R.id.quietValue).text = if (personalization?.doNotDisturb == true) on else off
        // Android also calls this listener when isChecked is set in code and the state changes, so
        // the personalization stream's updates reach toggleDnd and the log calls as well.
        view.findViewById<SwitchCompat>(R.id.quietToggle).setOnCheckedChangeListener { _, checked ->
            presenter.toggleDnd(checked)

            if (checked) {
                presenter.logToggleQuietTimeOn()
            } else {
                presenter.logToggleQuietTimeOff()
            }
        }
        view.findViewById<TextView>(R.id.radioValue).text = personalization?.radioStation?.name ?: empty.radioStation.name
        view.findViewById<TextView>(R.id.tempValue).text = (personalization?.temperature
                ?: empty.temperature).toString()

        // normalConstraint captures the inflated layout as the collapsed state; altConstraint
        // loads the expanded one from its layout resource.
        normalConstraint.clone(view.findViewById<ConstraintLayout>(R.id.base))
        altConstraint.clone(activity, R.layout.view_trip_expanded)

        base = view.findViewById(R.id.base)
        status = view.findViewById(R.id.status)
        cancel = view.findViewById(R.id.cancel)
        driverImage = view.findViewById(R.id.driverImage)
        driverName = view.findViewById(R.id.name)
        carImage = view.findViewById(R.id.carImage)
        carMake = view.findViewById(R.id.carMake)
        carPlate = view.findViewById(R.id.carPlate)
        phone = view.findViewById(R.id.phone)
        rating = view.findViewById(R.id.driverRate)

        normalConstraint.clone(view.findViewById<ConstraintLayout>(R.id.base))
        altConstraint.clone(activity, R.layout.view_trip_expanded)

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Flipped in advance so the instant toggle below re-applies the current layout state
        expanded = !expanded

        // Zero duration applies the layout without animation. If expanded was false before the
        // flip, the toggle applies normalConstraint and flips it back to false. If it was true,
        // the toggle applies altConstraint and it ends true.
        togglePersonalization(0)


        // All seven subscriptions are handed to addDisposables together. Six of them observe on
        // the main thread before touching views.
        addDisposables(
                presenter.statusText
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { text ->
                            status.text = text
                        },

                presenter.canCancel.distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { canCancel ->
                            bottomViewVisibility(canCancel)
                        },

                presenter.driverDetails
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ details ->
                            driverName.text = details.driver.name.toUpperCase()

                            carMake.text = details.car.make
                            carPlate.text = details.car.plate

                            // The driver photo falls back to ic_profile_driver_sm and is passed
                            // clipLeft as its transformation; the car photo falls back to
                            // img_car_image_missing.
                            PicassoLoad(details.driver.image, driverImage, R.drawable.ic_profile_driver_sm, view.context,
                                    transformation = clipLeft)

                            PicassoLoad(details.car.image, carImage, R.drawable.img_car_image_missing, view.context)
                        }, {
                            // An error ends this subscription and is logged under the class's
                            // simple name, or Anonymous when it has none.
                            it.log(this::class.simpleName ?: "Anonymous")
                        }),

                presenter.detailsVisibility
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { visibility ->
                            phone.visibleOrGone(visibility)
                            // detailsVisibility shows or hides the phone button, plate and rating
                            // together.
                            carPlate.visibleOrGone(visibility)
                            rating.visibleOrGone(visibility)
                        },

                presenter.showDialog
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Only RideCancelled and NoShow open a dialog; other event types are
                            // ignored.
                            when (it) {
                                is RideCancelled -> showDialog(true, CANCEL_RIDE)
                                is NoShow -> showDialog(true, NO_SHOW)
                            }
                        },

                presenter.personalization
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A null doNotDisturb counts as off, and setting isChecked here
                            // triggers the quiet toggle listener when the state changes.
                            view.findViewById<SwitchCompat>(R.id.quietToggle).isChecked = (it.doNotDisturb ?: false)

                            view.findViewById<TextView>(R.id.radioValue).text = it.radioStation.name

                            // A null temperature defaults to 70, giving step (70 - 64) / 2 = 3. A
                            // value of 72 gives 4, and 63 gives -1 / 2 = 0 under integer division.
                            // SeekBar clamps results outside 0 to 6.
                            view.findViewById<SeekBar>(R.id.tempSeek).progress = ((it.temperature ?: 70) - 64) / 2

                            view.findViewById<TextView>(R.id.quietValue).text = if (it.doNotDisturb == true) on else off
                        }, {
                            it.log(this::class.simpleName ?: "Anonymous")
                        }),

                presenter.driverRating
                        .retry(3)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // retry(3) resubscribes up to three times after errors before the
                            // error handler logs; each success writes the rating as text.
                            view.findViewById<TextView>(R.id.driverRate).text = it.toString()
                        }, {
                            it.log(this::class.simpleName ?: "Anonymous")
                        })
        )
    }

    /**
     * Builds the dialog for a tag given to showDialog; any other tag throws.
     */
    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            CANCEL_RIDE -> {
                // Yes runs cancelTrip and logs it. The dialog is given presenter.dialogStatus as
                // its subscription, dismisses its tag through doOnFinish and calls
                // onCancelComplete through doOnSuccess. It carries success and error texts and
                // icons for the two outcomes.
                ConfirmationDialog(activity) {
                    this.positive = {
                        presenter.cancelTrip()
                        presenter.logCancelDriver(expanded)
                    }

                    positiveText = activity?.getString(R.string.trip_cancel_yes)

                    title = activity?.getString(R.string.trip_cancel_message)

                    message = ""

                    negativeText = activity?.getString(R.string.trip_cancel_no)

                    subscription = presenter.dialogStatus
                    doOnFinish = {
                        dismissDialog(CANCEL_RIDE)
                    }
                    doOnSuccess = {
                        presenter.onCancelComplete()
                    }

                    successText = activity?.getString(R.string.trip_cancel_successful_message)
                    successIcon = R.drawable.ic_circle_check

                    errorText = activity?.getString(R.string.trip_cancel_error_message)
                    errorIcon = R.drawable.ic_circle_x
                }
            }
            NO_SHOW -> {
                // Confirming the no-show notice hands control to the handler's onNoShow and then
                // dismisses the dialog.
                InfoDialog(activity) {
                    this.title = getString(R.string.driver_departed)

                    action = {
                        presenter.handler.onNoShow()
                        dismissDialog(NO_SHOW)
                    }

                    actionText = getString(android.R.string.ok)
                }
            }
            else -> throw Exception("Unknown tag for dialog")
        }
    }

    /**
     * Driven by canCancel. Labels, values, the seek bar and divider1 follow visibility alone,
     * while the quiet switch, quiet and radio selectors, radio action and dividers 2 and 3 also
     * need expanded. The flag is read at call time, and togglePersonalization does not call this.
     */
    private fun bottomViewVisibility(visibility: Boolean) {
        cancel.visibleOrGone(visibility)
        view?.findViewById<TextView>(R.id.quietText)?.visibleOrGone(visibility)
        view?.findViewById<TextView>(R.id.quietValue)?.visibleOrGone(visibility)
        view?.findViewById<SwitchCompat>(R.id.quietToggle)?.visibleOrGone(visibility && expanded)
        view?.findViewById<View>(R.id.quietSelector)?.visibleOrGone(visibility && expanded)
        view?.findViewById<View>(R.id.divider1)?.visibleOrGone(visibility)
        view?.findViewById<View>(R.id.divider2)?.visibleOrGone(visibility && expanded)
        view?.findViewById<View>(R.id.divider3)?.visibleOrGone(visibility && expanded)
        view?.findViewById<TextView>(R.id.radioValue)?.visibleOrGone(visibility)
        view?.findViewById<TextView>(R.id.radioText)?.visibleOrGone(visibility)
        view?.findViewById<View>(R.id.radioSelector)?.visibleOrGone(visibility && expanded)
        view?.findViewById<ImageView>(R.id.radioAction)?.visibleOrGone(visibility && expanded)
        view?.findViewById<SeekBar>(R.id.tempSeek)?.visibleOrGone(visibility)

        // tempSelector is gone whenever cancelling is not allowed; otherwise it goes through
        // visibleOrHidden with !expanded, so it is shown only in the collapsed state.
        if (!visibility) {
            view?.findViewById<View>(R.id.tempSelector)?.gone()
        } else {
            view?.findViewById<View>(R.id.tempSelector)?.visibleOrHidden(!expanded)
        }

        view?.findViewById<TextView>(R.id.tempText)?.visibleOrGone(visibility)
        view?.findViewById<TextView>(R.id.tempValue)?.visibleOrGone(visibility)
    }

    /**
     * Switches base between the two ConstraintSets and flips expanded. The transition uses
     * ChangeBounds with the given duration in milliseconds: 200 by default, and 0 from onAttach.
     */
    private fun togglePersonalization(duration: Long = 200) {
        val transition = ChangeBounds().apply {
            interpolator = AccelerateDecelerateInterpolator()
            this.duration = duration
        }

        if (expanded) {
            //retract
            normalConstraint.applyTo(base)
            // In the collapsed state tapping tempSelector expands the panel; in the expanded state
            // its listener is cleared.
            view?.findViewById<View>(R.id.tempSelector)?.setOnClickListener {
                togglePersonalization()
            }
        } else {
            //expand
            altConstraint.applyTo(base)
            view?.findViewById<View>(R.id.tempSelector)?.setOnClickListener(null)

        }

        TransitionManager.beginDelayedTransition(base, transition) // base is the view group container

        // Flipping after applying means expanded now names the state just applied, which the log
        // check below and later bottomViewVisibility calls read.
        expanded = !expanded

        if (expanded) {
            // Logged only on opening, including the zero-duration toggle in onAttach when it ends
            // expanded.
            presenter.logOpenPrefs()
        }
    }
}
