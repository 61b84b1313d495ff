/*
 * Drives the schedule-a-ride flow with a state machine whose transitions push and pop presenters
 * for the schedule form, the time editor, the route editor, the saved-address editor and the ride
 * summary. The class implements every presenter's Events interface and turns each callback into a
 * state-machine event such as Time, Route, Summary, Undo or Finish. The route and time subjects
 * are shared with the presenters, so edits made on one screen show up immediately on the schedule
 * form. start() optionally prefills the source from the user's location and then fires Unit to
 * leave START. Whether a tripId was supplied decides the title, the summary dismissal event and
 * where finishing leads.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.os.Bundle
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.log
import com.dorbetix.model.util.optional
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.ScheduleEditClose
import com.dorbetix.dorbetix.workflows.ScheduleMyTrips
import com.dorbetix.dorbetix.workflows.SpontaneousEvent
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.navigation.NavMenuItem
import com.dorbetix.dorbetix.workflows.shared.RoutePresenter
import com.dorbetix.dorbetix.workflows.shared.SavedAddressPresenter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

private const val STATE_SCHEDULE = "schedule"

class ScheduleRideWorkflow(override val provider: ModelProvider,
                                    private var scheduleDetails: ScheduleDetails?) :
        BaseWorkflow(), SchedulePresenter.Events, ScheduleTimePresenter.Events, RoutePresenter.Events,
        ScheduledRidePresenter.Events, SavedAddressPresenter.Events {

    override val stateMachine: StateMachine<State>

    init {
        // Each transition is keyed by the current state and the event class; onEntry actions run
        // when a state is entered by the named event.
        stateMachine = StateMachine(
            tag = this::class.simpleName ?: "Anonymous",
            initialState = State.START,
            elements = arrayOf(
                transition(State.START, Unit::class, State.SCHEDULE) doAction {
                    startPresenter(PresenterKey.SCHEDULE)
                },
                transition(State.SCHEDULE, Undo::class, State.FINISH),
                transition(State.SCHEDULE, Time::class, State.EDIT_TIME),
                transition(State.SCHEDULE, Route::class, State.EDIT_ROUTE) doAction {
                    startPresenter(PresenterKey.EDIT_ROUTE)
                },
                transition(State.SCHEDULE, Summary::class, State.SUMMARY) doAction {
                    popPresenter()
                    startPresenter(PresenterKey.SCHEDULED_RIDE_SUMMARY)
                },
                transition(State.EDIT_TIME, Undo::class, State.SCHEDULE) doAction {
                    popPresenter()
                },
                transition(State.EDIT_ROUTE, Undo::class, State.SCHEDULE) doAction {
                    popPresenter()
                },
                transition(State.SUMMARY, Undo::class, State.FINISH) doAction {
                    // Only edits announce the close, so the trip list that opened the edit can
                    // react.
                    if (isEdit()) {
                        sendGlobalEvent(ScheduleEditClose)
                    }
                },
                transition(State.SUMMARY, Finish::class, State.FINISH),
                transition(State.EDIT_ROUTE, EditAddress::class, State.EDIT_ADDRESS) doAction {
                    startPresenter(PresenterKey.EDIT_ADDRESS)
                },
                transition(State.EDIT_ADDRESS, Undo::class, State.EDIT_ROUTE) doAction { popPresenter() },
                onEntry(State.FINISH, Finish::class) {
                    popPresenter()
                    if (isEdit()) {
                        sendGlobalEvent(ScheduleMyTrips(scheduleDetails?.tripId!!))
                    }
                    else {
                        startWorkflow(WorkflowKey.PROFILE_MANAGEMENT, NavMenuItem.MY_TRIPS)
                    }
                    startDisposables.clear()
                    finish()
                },
                onEntry(State.FINISH, Undo::class) {
                    popPresenter()
                    startDisposables.clear()
                    finish()
                },
                onEntry(State.EDIT_TIME) {
                    startPresenter(PresenterKey.EDIT_TIME)
                },
                onEntry(State.EDIT_ROUTE, Route::class) {
                    routePresenter.focusOnId(it.idResource)
                }
            )
        )
    }

    /**
     * Fixed at construction from the constructor's details, so it is not re-read after
     * onRestoreState.
     */
    private val isEdit: Boolean = scheduleDetails?.tripId != null
    private val tripId: String? = scheduleDetails?.tripId

    /**
     * Starts from the edited trip's route, or else the location model's current route details.
     */
    internal val routeDetails = BehaviorSubject.createDefault(
        scheduleDetails?.routeDetails ?:
            provider.locationModel().getRouteDetails())

    /**
     * Empty when there are no details, which keeps the schedule button disabled until a time is
     * picked.
     */
    private val time: BehaviorSubject<Optional<Date>> = BehaviorSubject.createDefault(
        scheduleDetails?.time.optional()
    )

    /**
     * Set by schedulePickup just before Summary fires; building the summary presenter earlier
     * would throw.
     */
    private lateinit var scheduleRide: ScheduleRide

    /**
     * Holds the prefill subscriptions from start(), including the nested service-region check; it
     * is cleared on every path that finishes the workflow.
     */
    private val startDisposables = CompositeDisposable()

    fun isEdit() = isEdit

    /**
     * Lazy, so the same instance, with its button state and fare stream, is reused whenever the
     * form is shown again.
     */
    private val schedulePresenter by lazy {
        SchedulePresenter(
            provider.androidModel().getString(
                if (scheduleDetails?.tripId != null) { R.string.schedule_edit_upcoming }
                else { R.string.schedule_ride_title }
            ),
            if (scheduleDetails?.tripId != null) scheduleDetails else null,
            routeDetails,
            time,
            provider.rideModel(),
            provider.androidModel(),
            provider.scheduleModel(),
            this
        )
    }

    /**
     * addressType is saved only when it is set, so that restore can rebuild the saved-address
     * presenter.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        addressType?.let { outState.putString("STATE_ADDRESS_TYPE", it.name) }
        outState.putParcelable("schedule", scheduleDetails)
    }

    /**
     * Details are read before super.onRestoreState so they are in place when the base class
     * restores its state.
     */
    override fun onRestoreState(state: Bundle) {
        scheduleDetails = state.getParcelable("schedule")
        state.getString("STATE_ADDRESS_TYPE")?.let {
            // Blank values are skipped; valueOf throws on a name that is not an AddressType.
            if (it.isNotBlank())
            addressType = AddressType.valueOf(it)
        }
        super.onRestoreState(state)
    }

    /**
     * A spontaneous event tears down the whole workflow from any state.
     */
    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        if (globalEvent is SpontaneousEvent) {
            popAllFromWorkflow()
            startDisposables.clear()
            finish()
        }
    }

    /**
     * A new instance is built each time the time editor opens.
     */
    private fun scheduleTimePresenter() =
        ScheduleTimePresenter(
             isEdit,
            time,
            provider.scheduleModel(),
            provider.serviceTimeModel(),
            this
        )

    /**
     * Set by onSavedAddressClick before EditAddress fires; savedAddressPresenter throws if it is
     * still null.
     */
    private var addressType: AddressType? = null
    private fun savedAddressPresenter() =
        SavedAddressPresenter(
            addressType!!, null,
            provider.addressModel(),
            provider.locationModel(),
            provider.customerModel(),
            this
        )

    private fun summaryPresenter() =
        ScheduledRidePresenter(false, scheduleRide, provider.scheduleModel(), this)

    /**
     * SCHEDULE and EDIT_ROUTE return cached lazy instances, while every other key builds a new
     * presenter per call.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<*> = when (key) {
        PresenterKey.SCHEDULE -> schedulePresenter
        PresenterKey.EDIT_TIME -> scheduleTimePresenter()
        PresenterKey.EDIT_ROUTE -> routePresenter
        PresenterKey.SCHEDULED_RIDE_SUMMARY -> summaryPresenter()
        PresenterKey.EDIT_ADDRESS -> savedAddressPresenter()
        else -> throw IllegalArgumentException("unknown $key")
    }

    override fun onAddressSaved(type: AddressType, newAddress: Address) = Unit

    override fun onSavedAddressClick(addressType: AddressType) {
        this.addressType = addressType
        event(EditAddress)
    }

    override fun editTime() {
        event(Time)
    }

    override fun editRoute(focusOnIdResource: Int) {
        event(Route(focusOnIdResource))
    }

    /**
     * Undo moves EDIT_ROUTE back to SCHEDULE and pops the route editor.
     */
    override fun onRouteEntered() {
        event(Undo)
    }

    /**
     * Undo from SUMMARY finishes the flow.
     */
    override fun rideCancelled() {
        event(Undo)
    }

    override fun editRide(scheduleRide: ScheduleRide) = Unit

    /**
     * The ride is stored before the event because the summary presenter is built during the
     * transition.
     */
    override fun schedulePickup(scheduleRide: ScheduleRide) {
        this.scheduleRide = scheduleRide
        event(Summary)
    }

    override fun showTrips() {
        event(Finish)
    }

    override fun start() {
        super.start()

        // Prefilling is skipped when the edited trip already has a source.
        if (scheduleDetails?.routeDetails?.src == null) {
            // prefill the source with the user's location if it is inside the service region
            startDisposables.add(provider.locationModel().observeUserLocationAddress()
                .firstOrError().subscribe(
                    { loc ->
                        loc.address.ifPresent { locAddr ->
                            startDisposables.add(provider.serviceRegionModel()
                                    .isInServiceRegion(locAddr, ServiceType.Ride, null)
                                    .subscribe(
                                        { inRegion ->
                                            if (inRegion) {
                                                // Only the source is replaced, and only inside the
                                                // service region; the destination is kept.
                                                routeDetails.onNext(
                                                        RouteDetails(locAddr, routeDetails.value?.dst))
                                            }
                                        },
                                        { it.log(this::class.simpleName ?: "Anonymous", "start -- service region model") }
                                    ))

                        }
                    },
                    { it.log(this::class.simpleName ?: "Anonymous", "start -- user location") }
                ))
        }
        // Fired right after the prefill subscription starts, so the form can appear before the
        // location result arrives and then update through the shared subject.
        event(Unit)
    }

    /**
     * The same instance serves EDIT_ROUTE and the focus requests made on entering that state.
     */
    private val routePresenter by lazy {
        RoutePresenter(
            isEdit(),
            false,
            routeDetails,
            provider.addressModel(),
            provider.serviceRegionModel(),
            provider.locationModel(),
            provider.analyticsModel(),
            provider.sharedModel(),
            this
        )
    }

}
