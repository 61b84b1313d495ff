/*
 * Shows the fullscreen view of an active scheduled rental. Car details and the car image come from
 * presenter streams, and swipe gestures become lock and unlock calls. Tapping "end now" calls the
 * presenter, whose showCancelDialog stream the attached view observes to open a confirmation
 * dialog under one tag, built by onCreateDialog. The Picasso loader is built on first attach,
 * reused on later attaches, and shut down in onDestroy.
 */
package com.dorbetix.dorbetix.ui.reserve

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.SwipeButton
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalTripDurationPresenter
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * showDialog, onCreateDialog and dismissDialog all use this tag, so they must agree on it to find
 * the same dialog.
 */
private const val CANCEL_SCHEDULED_RENTAL = "endReservation"

class ScheduledRentalTripDurationView :
        DialogHostView<ScheduledRentalTripDurationPresenter>() {
    /**
     * This subject receives false each time the cancel dialog is opened from the presenter stream.
     */
    val showCancelDialog = PublishSubject.create<Boolean>()
    private var imageLoader: Picasso? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(
            R.layout.view_scheduled_trip_fullscreen_duration,
            container, false
        )
        // Each car emission replaces the details and clears the header and footer to empty
        // strings, so the card shows only the details.
        var disposable =  presenter.car.subscribe { it ->
            view.findViewById<CarDetailsBig>(R.id.carDetails).setDetails(it)
            view.findViewById<CarDetailsBig>(R.id.carDetails).setHeader("")
            view.findViewById<CarDetailsBig>(R.id.carDetails).setFooter("")
        }
        addDisposable(disposable)

        val lockImage = ContextCompat.getDrawable(
                view.context,
                R.drawable.ic_lock_slider)
        val unLockImage = ContextCompat.getDrawable(
                view.context,
                R.drawable.ic_lock)
        val lockdUnLockImage = ContextCompat.getDrawable(
                view.context,
                R.drawable.ic_unlock)
        view.findViewById<SwipeButton>(R.id.lock).setSliderDefaultDrawable(lockImage)
        view.findViewById<SwipeButton>(R.id.lock).setLeftImage(unLockImage)
        view.findViewById<SwipeButton>(R.id.lock).setRightImage(lockdUnLockImage)
        view.findViewById<SwipeButton>(R.id.lock).setLeftText(view.context.getString(R.string.drive_button_lock))
        view.findViewById<SwipeButton>(R.id.lock).setRightText(view.context.getString(R.string.drive_button_unlock))
        // A left swipe calls onLock with false, and a right swipe calls onUnlock with no argument.
        view.findViewById<SwipeButton>(R.id.lock).leftAction = {
            //lock
            presenter.onLock(false)
        }

        view.findViewById<SwipeButton>(R.id.lock).rightAction = {
            //unlock
            presenter.onUnlock()
        }

        // Tapping "end now" opens the dialog through the presenter's showCancelDialog stream.
        view.findViewById<TextView>(R.id.txtEndNow).setOnClickListener {
            presenter.showCancelDialog()
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The elvis operator builds a loader only when the field is null and stores it, so
        // repeated attaches share one instance until onDestroy clears it.
        val picasso=  imageLoader ?: Picasso.Builder(view.context).build().also { imageLoader = it }

        addDisposables(
            presenter.showCancelDialog.observeOn(
                AndroidSchedulers.mainThread()).subscribe {
                // The emitted value is passed to showDialog with the cancel tag, and then false is
                // pushed on this view's own subject.
                showDialog(it, CANCEL_SCHEDULED_RENTAL)
                showCancelDialog.onNext(false)
            }
            , presenter.carImage.observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Each image emission is loaded on the main thread into the carImage view of the
                // attached view.
                picasso.load(it).into(view.findViewById<ImageView>(R.id.carImage))
            }
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        // The loader is shut down and the field cleared, so a later attach would build a fresh
        // loader.
        imageLoader?.shutdown()
        imageLoader = null
    }

    /**
     * Only the cancel tag is handled, and any other tag throws.
     */
    protected override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            CANCEL_SCHEDULED_RENTAL ->
                ConfirmationDialog(activity) {
                    positive = {
                        presenter.cancelScheduledDrive()
                    }
                    positiveText =  activity?.getString(R.string.trip_cancel_yes)
                    title =  activity?.getString(R.string.trip_cancel_message)
                    message =  ""
                    negativeText =  activity?.getString(R.string.trip_cancel_no)
                    // The dialog follows the presenter's dialogStatus. On finish, it dismisses
                    // itself by the same tag and then tells the presenter to hide the dialog.
                    subscription = presenter.dialogStatus
                    doOnFinish = {
                        dismissDialog(CANCEL_SCHEDULED_RENTAL)
                        presenter.hideCancelDialog()
                    }
                    doOnSuccess = {

                    }

                    successText = "Your reservation has ended."
                    successIcon = R.drawable.ic_circle_check
                    errorText = "Error your reservation has not ended"
                    errorIcon = R.drawable.ic_circle_x
                }

            else -> throw Exception("Unknown tag: $tag for dialog in ScheduledRentalTripDurationView")
        }
    }
}
