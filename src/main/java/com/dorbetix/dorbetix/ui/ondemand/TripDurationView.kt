/*
 * Builds the in-trip screen: it shows the car's details, a running stopwatch driven by the
 * presenter's time stream, and a two-sided swipe control with help and unlock buttons. Swiping
 * left locks the car and keeps the trip going. Swiping right only opens a confirmation dialog, and
 * only that dialog's confirm button asks the presenter to lock and end the trip. Every
 * subscription goes through addDisposable, and the stopwatch subscription is made on attach and
 * delivered on the main thread.
 */
@file:JvmName("TripDurationViewKt")

package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.Stopwatch
import com.dorbetix.dorbetix.ui.custom.SwipeButton
import com.dorbetix.dorbetix.workflows.ondemand.TripDurationPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

class TripDurationView : DialogHostView<TripDurationPresenter>() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup,
            savedViewState: Bundle?
    ) = inflater.inflate(R.layout.view_trip_duration, container, false).apply {
        // Each car value that arrives replaces the details and blanks the header and footer, so
        // those two labels stay empty whatever the car carries.
        addDisposable(presenter.car.subscribe { it ->
            findViewById<CarDetailsBig>(R.id.carDetails).setDetails(it)
            findViewById<CarDetailsBig>(R.id.carDetails).setFooter("")
            findViewById<CarDetailsBig>(R.id.carDetails).setHeader("")
        })

        // The drawables are loaded once from the inflated view's context and handed to the swipe
        // button below.
        val sliderDrawable = ContextCompat.getDrawable(context, R.drawable.ic_lock_slider)
        val lockIcon = ContextCompat.getDrawable(context, R.drawable.ic_park)
        val endTripDrawable = ContextCompat.getDrawable(context, R.drawable.ic_button_end_trip)

        findViewById<SwipeButton>(R.id.lock).apply {
            setSliderDefaultDrawable(sliderDrawable)
            setLeftImage(lockIcon)
            setRightImage(endTripDrawable)
            setLeftText(context.getString(R.string.drive_trip_keep))
            setRightText(context.getString(R.string.drive_end_trip))
        }
        // Swiping left keeps the trip and locks without ending it.
        findViewById<SwipeButton>(R.id.lock).setLeftAction { presenter.onLock(endTrip = false) }
        // The right swipe does not end the trip itself; it shows the dialog tagged
        // CONFIRM_END_TRIP, which onCreateDialog builds.
        findViewById<SwipeButton>(R.id.lock).setRightAction { showDialog(true, CONFIRM_END_TRIP) }
        findViewById<ImageView>(R.id.help).setOnClickListener {
            activity?.openLink(R.string.help_page_url)
        }
        findViewById<ImageView>(R.id.unlock).setOnClickListener { presenter.onUnlock() }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The stopwatch is looked up on the attached view and updated on the main thread, so
        // timeLong may emit on any thread.
        addDisposable(
            presenter.timeLong
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view.findViewById<Stopwatch>(R.id.stopWatch)::setTime)
        )
    }

    /**
     * Called with the tag given to showDialog; any tag other than CONFIRM_END_TRIP throws.
     */
    override fun onCreateDialog(tag: String): Dialog = when (tag) {
        CONFIRM_END_TRIP -> ConfirmationDialog(activity) {
            // The positive button carries the "don't end trip" text, so it only closes the dialog
            // and leaves the trip running.
            setPositive { dismissDialog(CONFIRM_END_TRIP) }
            setPositiveText(getString(R.string.drive_dont_end_trip))
            // The negative button carries the confirm text, so it is the one that ends the trip;
            // onLock with endTrip true is reached only after this confirmation.
            setNegative { presenter.onLock(endTrip = true) }
            setNegativeText(getString(R.string.action_confirm))
            setMessage("")
            setTitle(getString(R.string.trip_end_trip_modal_message))
            // When the dialog finishes, it is dismissed by the same tag that showDialog used.
            setDoOnFinish { dismissDialog(CONFIRM_END_TRIP) }
        }
        else -> throw IllegalArgumentException("Dialog not found $tag")
    }
}

/**
 * The tag shared by showDialog, dismissDialog and onCreateDialog; the file-level JvmName puts it
 * in the TripDurationViewKt class for Java callers.
 */
const val CONFIRM_END_TRIP = "confirm_end_trip"
