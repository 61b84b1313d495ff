/*
 * Shows the start-car screen of an on-demand rental and hands its events to StartCarPresenter.
 * onCreateView inflates the layout, keeps its root, fills the car card from the presenter's car
 * stream and wires the close and help buttons. onAttach then subscribes, on the main thread, to
 * the presenter's animation, rental-expiry and message streams. An expiry event opens a
 * confirmation dialog whose buttons cancel through the presenter's handler. A true animation event
 * moves the car card up and passes on to the trip once it lands.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.ondemand.StartCarEvents
import com.dorbetix.dorbetix.workflows.ondemand.StartCarPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

class StartCarView : DialogHostView<StartCarPresenter>() {

    private lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.view_start_car, container, false
        ).apply {
            // Kept because the updateMessage subscription in onAttach looks up the title and text
            // views through this field.
            root = this
            addDisposable(presenter.car.subscribe { car ->
                root.findViewById<CarDetailsBig>(R.id.carDetails).setDetails(car)
            })
            root.findViewById<ImageView>(R.id.close).setOnClickListener {
                presenter.handleBack()
            }
            root.findViewById<TextView>(R.id.help).setOnClickListener {
                activity?.openLink(R.string.help_page_url)
            }
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        addDisposables(
            presenter.animate
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only a true value starts the animation, and false emissions do nothing.
                    if (it) {
                        animateCar(view)
                    }
                },
            presenter.showRentalExpiry.observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDialog() },
            presenter.updateMessage.observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    root.findViewById<TextView>(R.id.title).setText(result.first)
                    // The pair's first value fills the title and its second fills the start-car
                    // text below it.
                    root.findViewById<TextView>(R.id.startCarTxt).setText(result.second)
                }
        )
    }

    override fun onCreateDialog(tag: String): Dialog {
        // Outside taps are turned off, so the user must pick a button. Both buttons cancel through
        // the presenter's handler before dismissing, and Help also calls the presenter's help.
        return ConfirmationDialog(activity, {
            title = activity?.getString(R.string.reservation_time_out_header)
            message = activity?.getString(R.string.reservation_find_another_car)
            positiveText = activity?.getString(R.string.action_help)
            positive = {
                presenter.handler.onCancel()
                presenter.help()
                dismissDialog()
            }
            negativeText =
                activity?.getString(R.string.reservation_expired_technical_find_another)
            negative = {
                presenter.handler.onCancel()
                dismissDialog()
            }
            enableOutsideClicks = false
        })
    }

    // Fades out the text and moves the car details just below the close button,
    // then continues to the trip.
    private fun animateCar(root: View) {
        root.findViewById<TextView>(R.id.startCarTxt).animate().alpha(0f).setDuration(1200)
        // Only the car move carries this listener. It runs for the same 1200 ms as the fade, so
        // onTrip fires once both animations are done.
        val listener = AnimationEndListener {
            presenter.handler.onTrip()
        }
        val margin = root.context.resources.getDimension(R.dimen.margin_4x)
        val close = root.findViewById<ImageView>(R.id.close)
        // For example, a close button at y 40 with height 48 and a 32 px margin gives endY 120.
        val endY = close.y + close.height + margin
        root.findViewById<CarDetailsBig>(R.id.carDetails).animate().y(endY).setDuration(1200)
            .setListener(listener)
    }

}
