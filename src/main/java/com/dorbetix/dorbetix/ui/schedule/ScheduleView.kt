/*
 * Builds the ride-scheduling screen and keeps its fields in step with the presenter. onCreateView
 * inflates the layout, sets the title and wires the clicks: schedule calls schedulePickup, close
 * calls handleBack, and the time, pickup and destination fields hand editing to presenter.handler.
 * onAttach then subscribes to the presenter's error, time, route, fare and readiness streams. Each
 * stream is observed on the main thread before it touches views, and all subscriptions go through
 * addDisposables. Views are looked up by id on each emission rather than held in fields.
 */
package com.dorbetix.dorbetix.ui.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.schedule.SchedulePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class ScheduleView : BaseView<SchedulePresenter>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_schedule_ride,container,false)

        view.findViewById<TextInputEditText>(R.id.timeText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_reserve, 0, 0, 0)

        var title = view.findViewById<TextView>(R.id.title)
        title.text = presenter.title

        view.findViewById<Button>(R.id.schedule).setOnClickListener {
            presenter.schedulePickup()
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener { handleBack() }

        var scheduleDetails = presenter.scheduleDetails

        // An existing trip is being edited, so the close button navigates back
        if (scheduleDetails != null) {
            // Only a non-null trip id swaps in the back icon, and the listener stays handleBack
            // either way.
            if (scheduleDetails.tripId != null) {
                view.findViewById<ImageView>(R.id.close).setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_button_back))
            }
        }

        view.findViewById<TextInputEditText>(R.id.timeText).setOnClickListener { presenter.handler.editTime() }
        view.findViewById<TextInputEditText>(R.id.pickupText).setOnClickListener {presenter.handler.editRoute(com.dorbetix.carsharing.R.id.pickupText)}
        view.findViewById<TextInputEditText>(R.id.destinationText).setOnClickListener {presenter.handler.editRoute(com.dorbetix.carsharing.R.id.destinationText)}

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        addDisposables(
                presenter.errorText
                        // Clear the error message after five seconds
                        .switchMap { text -> Observable.timer(5, TimeUnit.SECONDS).map<CharSequence> { "" }.startWith(text) }
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    view.findViewById<TextView>(R.id.error).text = it
                }),

                presenter.time.observeOn(AndroidSchedulers.mainThread()).subscribe({
                    it.ifPresent {
                        view.findViewById<TextInputEditText>(R.id.timeText).setText(presenter.formatDate(it))
                    }.orElse {
                        view.findViewById<TextInputEditText>(R.id.timeText).setText("")
                    }
                }),

                presenter.routeDetails.observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // A null src or dst clears the field instead of showing a stale or literal
                    // null value.
                    view.findViewById<TextInputEditText>(R.id.pickupText).setText(it.src?.toString() ?: "")
                    view.findViewById<TextInputEditText>(R.id.destinationText).setText(it.dst?.toString() ?: "")
                }),

                presenter.fare.observeOn(AndroidSchedulers.mainThread()).subscribe({
                    // The label and amount are shown or hidden together. When the fare is absent,
                    // both are gone and the old amount text is left in place.
                    var show = it.isPresent

                    view.findViewById<TextView>(R.id.fare).visibleOrGone(show)
                    view.findViewById<TextView>(R.id.fareAmount).visibleOrGone(show)

                    it.ifPresent {
                        // The amount is concatenated as is after a dollar sign, so a value of 12.5
                        // shows "$12.5".
                        view.findViewById<TextView>(R.id.fareAmount).text = "$"+it
                    }
                }),

                presenter.timeAndRoute.observeOn(AndroidSchedulers.mainThread()).subscribe{
                    // The same flag drives the button's enabled state and its text colour. When it
                    // is false, the button is disabled and its text is dark gray.
                    view.findViewById<Button>(R.id.schedule).isEnabled = it
                    view.findViewById<Button>(R.id.schedule).setTextColor(ContextCompat.getColor(view.context, if(!it)R.color.support_dark_gray else R.color.primary_white))
                }
        )
    }
}
