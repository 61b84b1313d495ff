/*
 * Shows a sliding panel telling the rider a ride is unavailable, with rows of days and hours
 * supplied by the presenter. In onCreateView it subscribes to schedule items before calling
 * populateSchedule, so items emitted during that call reach this view even if the stream does not
 * replay. Panel-state requests arrive after attach. An EXPANDED request only sets a flag, updates
 * the texts and requests a layout. The layout-change listener then expands the panel once the
 * schedule rows exist or are not needed. A collapse, from code or from the user, calls handleBack.
 */
package com.dorbetix.dorbetix.ui.main.ride

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.ReflectiveSlidingPanel
import com.dorbetix.dorbetix.workflows.main.RideSchedulePresenter
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.Pair

class RideScheduleView : BaseView<RideSchedulePresenter>() {

    /**
     * Set by an EXPANDED request and cleared by the layout listener once it has expanded the
     * panel.
     */
    private var deferredExpand: Boolean = false
    /**
     * True once schedule rows have been added, or once NoDrivers makes them unnecessary; the
     * deferred expand waits on it.
     */
    private var layoutScheduleCalled: Boolean = false

    /**
     * Assigned in onCreateView; panelStateChange reads it, which is fine because panel updates are
     * only subscribed in onAttach.
     */
    private lateinit var root: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_ride_no_service, container, false) as ViewGroup

        root.findViewById<Button>(R.id.scheduleRideBtn).setOnClickListener { presenter.scheduleRide() }

        addDisposable(presenter.scheduleItems.subscribe({ scheduleItems ->
            val schedule = root.findViewById<LinearLayout>(R.id.schedule)
            // Every emission appends rows to the container without removing earlier ones.
            layoutSchedule(scheduleItems, schedule, inflater)
        }))

        presenter.populateSchedule()

        // Runs after every layout pass but only acts when both flags are set, so the expand
        // happens on the first layout after both the EXPANDED request and the schedule.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (layoutScheduleCalled && deferredExpand) {
                val panel = root.findViewById<ReflectiveSlidingPanel>(R.id.slidingPanel)
                panel.setPanelState(EXPANDED)
                // Cleared so later layout passes do not expand the panel again.
                deferredExpand = false
            }
        }

        root.findViewById<ReflectiveSlidingPanel>(R.id.slidingPanel).addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {
            }

            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                // Any collapse, including a user drag, is treated as leaving this screen.
                if (newState == COLLAPSED) {
                    handleBack()
                }
            }
        })

        return root
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Subscribed on attach and observed on the main thread, since panelStateChange touches
        // views.
        addDisposable(presenter.panelState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::panelStateChange))
    }

    /**
     * Render each schedule item
     */
    private fun layoutSchedule(scheduleItems: List<Pair<String, String>>, schedule: ViewGroup, inflater: LayoutInflater) {
        // For each pair, the first value fills the days text and the second fills the hours text;
        // an empty list adds nothing.
        scheduleItems.forEach {
            val scheduleItem = inflater.inflate(R.layout.item_ride_schedule, schedule, false)
            schedule.addView(scheduleItem)

            scheduleItem.findViewById<TextView>(R.id.days).text = it.first
            scheduleItem.findViewById<TextView>(R.id.hours).text = it.second
        }

        // Set even for an empty list, so a pending expand is not blocked forever.
        layoutScheduleCalled = true
    }

    private fun panelStateChange(panelState: PanelState) {
        // Only EXPANDED is deferred; any other state is applied to the panel immediately.
        when (panelState.state) {
            EXPANDED -> {
                // Don't expand until onLayoutChanged, but after schedule is laid out. Then defer.
                deferredExpand = true

                // Update the text (if needed)
                when (panelState.reason) {
                    // The flag is not set here, so the expand still waits until layoutSchedule has
                    // added the rows.
                    NotAvailableReason.Schedule -> {
                        root.findViewById<TextView>(R.id.text1).text = root.context.getText(R.string.ride_unavailable_ride_on_demand)
                        root.findViewById<TextView>(R.id.text3).visible()
                        root.findViewById<LinearLayout>(R.id.schedule).visible()
                    }
                    NotAvailableReason.NoDrivers -> {
                        root.findViewById<TextView>(R.id.text1).text = root.context.getString(R.string.ride_unavailable_ride_cars)
                        root.findViewById<TextView>(R.id.text3).invisible()
                        root.findViewById<LinearLayout>(R.id.schedule).gone()
                        // With the schedule gone there is nothing to wait for, so the next layout
                        // pass expands right away.
                        layoutScheduleCalled = true
                    }
                }

                // Triggers the layout listener, which performs the deferred expand if the schedule
                // flag is already set.
                root.requestLayout()
            }
            else -> root.findViewById<ReflectiveSlidingPanel>(R.id.slidingPanel).setPanelState(panelState.state)
        }
    }
}
