/*
 * Feeds the ride-schedule panel through two subjects. scheduleItems gets the displayable service
 * schedule when populateSchedule is called, and panelState gets an expanded panel tagged with why
 * ride is unavailable. MainWorkflow pushes this presenter and then calls onRideScheduleSelected or
 * onNoDriversAvailable, while scheduleRide passes the user's choice to the handler.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.business.ServiceTimeModel
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.main.ride.NotAvailableReason
import com.dorbetix.dorbetix.ui.main.ride.PanelState
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * The presenter for the ride schedule view.
 */
class RideSchedulePresenter(private val serviceTimeModel: ServiceTimeModel,
                            handler: RideScheduleEvents) : BasePresenter<RideScheduleEvents>(handler) {

    val scheduleItems: PublishSubject<List<Pair<String, String>>> = PublishSubject.create()
    val panelState: PublishSubject<PanelState> = PublishSubject.create()

    fun populateSchedule() {
        // Results arrive on the main thread; a failure is only logged, so scheduleItems emits
        // nothing.
        serviceTimeModel.getRideServiceSchedule()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { schedule ->
                            scheduleItems.onNext(schedule.displayableServiceSchedule())
                        },
                        { e ->
                            e.log(RideSchedulePresenter::class.simpleName ?: "Anonymous")
                        })
    }

    fun onNoDriversAvailable() {
        // Both panel calls expand the panel; only the reason differs, NoDrivers here and Schedule
        // below.
        panelState.onNext(PanelState(SlidingUpPanelLayout.PanelState.EXPANDED, NotAvailableReason.NoDrivers))
    }

    fun onRideScheduleSelected() {
        panelState.onNext(PanelState(SlidingUpPanelLayout.PanelState.EXPANDED, NotAvailableReason.Schedule))
    }

    fun scheduleRide() {
        handler.scheduleRide()
    }

}
