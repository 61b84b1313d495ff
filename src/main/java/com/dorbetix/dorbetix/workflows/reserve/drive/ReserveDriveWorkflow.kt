/*
 * Runs a reserved rental as a state machine, from the parked or PIN screen through the trip, the
 * condition report, the damage report, the rating and the receipt. Presenter callbacks become
 * events, each onEntry handler starts a presenter, and getPresenter returns that presenter. The
 * rental subject is filled once by fetchRentedCar and read by several presenters. scheduledRental
 * is set by fetchScheduledRental before the trip screen opens, and the rating and receipt screens
 * read it later. After the first status is handled, a long-lived rental subscription sends PIN and
 * cancellation events, and finish disposes of it.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import android.annotation.SuppressLint
import android.util.Log
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.FinishedRental
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.ScheduledRental
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.CheckResult
import com.dorbetix.model.services.dorbetix.channels.DoorStatus
import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlResult
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.services.ProximityService
import com.dorbetix.dorbetix.ui.reserve.ConditionReportPresenter
import com.dorbetix.dorbetix.ui.reserve.ReportConditionEvents
import com.dorbetix.dorbetix.workflows.DriveFinished
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.ondemand.CarParkedEvents
import com.dorbetix.dorbetix.workflows.ondemand.CarParkedPresenter
import com.dorbetix.dorbetix.workflows.ondemand.EnterPinEvents
import com.dorbetix.dorbetix.workflows.ondemand.EnterPinPresenter
import com.dorbetix.dorbetix.workflows.ondemand.RateVehiclePresenter
import com.dorbetix.dorbetix.workflows.ondemand.SendReport
import com.dorbetix.dorbetix.workflows.ondemand.SendReportEvents
import com.dorbetix.dorbetix.workflows.ondemand.SendReportPresenter
import com.dorbetix.dorbetix.workflows.ondemand.TypeOfDamageEvents
import com.dorbetix.dorbetix.workflows.ondemand.TypeOfDamagePresenter
import com.dorbetix.dorbetix.workflows.profile.ReceiptPresenter
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRentalTripDurationPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject

/**
 * goal picks the entry path in start: null reads the rental's status first, while CONDITION_REPORT
 * goes straight to the report screen.
 */
class ReserveDriveWorkflow(
    override val provider: ModelProvider,
    val goal: Goal?
) : BaseWorkflow(),
    ScheduledRentalTripDurationPresenter.TripEvents,
    CarParkedEvents, ReportConditionEvents, TypeOfDamageEvents, SendReportEvents,
    RateVehiclePresenter.Events, EnterPinEvents, ReceiptPresenter.Events {

    private val car: SingleSubject<DriveCar> = SingleSubject.create()
    private var rentalId: String? = null
    private var receiptId: String? = null
    private var rentalEventDisposable: Disposable? = null
    private val disposables = CompositeDisposable()
    /**
     * Set only when fetchScheduledRental succeeds, so the trip presenter, RATE_TRIP entry and the
     * RECEIPT presenter all need that fetch to have finished first, or reading it throws.
     */
    private lateinit var scheduledRental: ScheduledRental

    /**
     * Shared by the report, parked and trip presenters. A SingleSubject keeps its one success
     * value, so presenters that subscribe after fetchRentedCar completes still get the car. Later
     * onSuccess calls are ignored.
     */
    private val rental: SingleSubject<DriveCar> = SingleSubject.create()

    /**
     * Each transition maps the current state and an event class to the next state. START accepts
     * many events so that start() can jump straight to whichever screen the rental's status calls
     * for.
     */
    override val stateMachine: StateMachine<State> = StateMachine(
        ReserveDriveWorkflow::class.simpleName ?: "Anonymous",
        initialState = State.START,
        elements = arrayOf(
            transition(State.START, Parked::class, State.RESERVE_PARKED),
            transition(State.START, Unlocking::class, State.UNLOCKING),
            transition(State.START, StartCar::class, State.START_CAR),
            transition(State.START, EnterPin::class, State.ENTER_PIN),
            transition(State.START, Trip::class, State.RESERVE_TRIP),
            transition(State.START, Locking::class, State.LOCKING),
            transition(State.START, Finish::class, State.END),
            transition(State.START, ConditionReport::class, State.CONDITION_REPORT),
            transition(State.RESERVE_PARKED, EnterPin::class, State.ENTER_PIN),
            transition(State.RESERVE_PARKED, Finish::class, State.END),
            transition(State.ENTER_PIN, Trip::class, State.RESERVE_TRIP),
            transition(State.RESERVE_TRIP, Lock::class, State.LOCKING),
            transition(State.RESERVE_TRIP, Cancel::class, State.CANCELLING),
            transition(State.RESERVE_TRIP, Unlock::class, State.UNLOCKING),
            transition(State.RESERVE_TRIP, Overtime::class, State.RESERVE_OVERTIME),
            transition(State.RESERVE_TRIP, EndDrive::class, State.CONDITION_REPORT),
            transition(State.RESERVE_TRIP, Finish::class, State.END),
            transition(State.RESERVE_OVERTIME, KeepCar::class, State.RESERVE_PARKED),
            transition(State.RESERVE_OVERTIME, EndDrive::class, State.CONDITION_REPORT),
            transition(State.CONDITION_REPORT, TypeOfDamage::class, State.TYPE_OF_DAMAGE),
            transition(State.CONDITION_REPORT, SendReport::class, State.SEND_REPORT),
            transition(State.CONDITION_REPORT, Undo::class, State.END),
            transition(State.TYPE_OF_DAMAGE, ConditionReport::class, State.CONDITION_REPORT),
            transition(State.TYPE_OF_DAMAGE, Undo::class, State.CONDITION_REPORT).doAction { popPresenter() },
            transition(State.SEND_REPORT, SendFeedback::class, State.RATE_TRIP),
            transition(State.RATE_TRIP, Finish::class, State.RECEIPT),
            transition(State.RECEIPT, Undo::class, State.END),
            onEntry(State.RESERVE_PARKED) { startPresenter(PresenterKey.CAR_PARKED) },
            onEntry(State.ENTER_PIN) { startPresenter(PresenterKey.ENTER_PIN) },
            // The trip screen shows the scheduled rental that this rental picks up.
            onEntry(State.RESERVE_TRIP) { fetchScheduledRental { startPresenter(PresenterKey.SCHEDULED_RENTAL_TRIP_DURATION) } },
            onEntry(State.CONDITION_REPORT, ConditionReport::class) {
                // Runs only when a ConditionReport event caused the entry, as when returning from
                // TYPE_OF_DAMAGE or from start's goal path with an empty list and empty details,
                // so the selected types reach the report screen.
                conditionReportPresenter.damageTypesSelected(it.damageTypes, it.moreDetails)
            },
            onEntry(State.CONDITION_REPORT) {
                startPresenter(PresenterKey.SCHEDULED_RENTAL_CONDITION_REPORT)
            },
            onEntry(State.TYPE_OF_DAMAGE) { startPresenter(PresenterKey.TYPE_OF_DAMAGE) },
            onEntry(State.SEND_REPORT, SendReport::class) {
                // toList copies each collection, so the presenter keeps its own lists apart from
                // the event's.
                sendReportPresenter.damageLocations = it.damageLocations.toList()
                sendReportPresenter.damageTypes = it.damageTypes.toList()
                sendReportPresenter.imagePaths = it.imagePaths.toList()
                sendReportPresenter.moreDetails = it.moreDetails
                // The presenter is one lazy instance, so this flag is reset on every entry and a
                // value left from an earlier visit is cleared.
                sendReportPresenter.isCancelled = false
                startPresenter(PresenterKey.SEND_REPORT)
            },
            onEntry(State.RATE_TRIP) {
                // Needs scheduledRental set by the RESERVE_TRIP fetch, and a null rentalId throws
                // here.
                rateVehicle.setRentalId(scheduledRental.rentalId!!)
                startPresenter(PresenterKey.RATE_VEHICLE)
            },
            onEntry(State.RECEIPT) { startPresenter(PresenterKey.RECEIPT) },
            onEntry(State.END) {
                // Its screens go and the map leaves the rental, as an on-demand drive's finish does.
                popAllFromWorkflow()
                // DriveFinished is sent before finish(), and finish() then disposes of this
                // workflow's subscriptions.
                sendGlobalEvent(DriveFinished)
                finish()
            }
        )
    )

    /**
     * Built on first use, which is the trip entry after fetchScheduledRental. It keeps the
     * scheduledRental reference it held at that moment, even if the field is assigned again later.
     */
    private val scheduledRentalTripDurationPresenter: ScheduledRentalTripDurationPresenter by lazy {
        ScheduledRentalTripDurationPresenter(
            rental,
            scheduledRental,
            provider.scheduleModel(),
            this
        )
    }
    /**
     * This is a separate instance from conditionReportPresenter; it is served only for
     * REPORT_DAMAGE and never gets damageTypesSelected.
     */
    private val reportDamagePresenter by lazy {
        ConditionReportPresenter(rental, provider.customerModel(), provider.androidModel(), this)
    }
    private val typeOfDamagePresenter by lazy {
        TypeOfDamagePresenter(rental, provider.damageReportModel(), this)
    }
    private val sendReportPresenter by lazy {
        SendReportPresenter(
            rental,
            provider.rentalModel(),
            provider.androidModel(),
            provider.rentalDatastore(),
            provider.damageReportModel(),
            provider.customerModel(),
            this
        )
    }
    private val rateVehicle by lazy {
        RateVehiclePresenter(provider.rentalModel(), provider.driveModel(), this)
    }
    private val enterPinPresenter by lazy {
        EnterPinPresenter(provider.rentalModel(), provider.androidModel(), provider.fingerprintModel(),
                provider.customerModel(), provider.customerProfile(), this)
    }
    private val conditionReportPresenter by lazy {
        ConditionReportPresenter(rental, provider.customerModel(), provider.androidModel(), this)
    }
            /**
             * listenRentalMessages reads and writes its flags, so a rental message can create this
             * presenter even if the parked screen was never shown.
             */
            private val carParkedPresenter: CarParkedPresenter by lazy {
            CarParkedPresenter(
                provider.rentalModel(), provider.driveModel(), provider.customerModel(),
                provider.locationModel(), provider.systemModel(),
                provider.androidModel(), rental, provider.analyticsModel(),
                provider.forterModel(), this
            )
        }
    
    enum class Events

    enum class Goal {
        CONDITION_REPORT
    }

    override fun onDamageTypeEntered(
        damageTypes: List<String>,
        moreDetails: String
    ) {
        // From TYPE_OF_DAMAGE this leads back to CONDITION_REPORT, where the onEntry handler
        // passes these values to conditionReportPresenter.
        event(ConditionReport(damageTypes, moreDetails))
    }


    override fun onReportDamageTypes() {
        // Valid only from CONDITION_REPORT, which moves to TYPE_OF_DAMAGE.
        event(TypeOfDamage)
    }

    /**
     * The report data is itself the event, and the SEND_REPORT onEntry handler reads its fields.
     */
    override fun onReportCondition(info: SendReport) {
        event(info)
    }

    override fun onReportSent() {
        // Moves SEND_REPORT to RATE_TRIP.
        event(SendFeedback)
    }

    override fun start() {
        when (goal) {
            Goal.CONDITION_REPORT -> {
                // Both paths start loading the car so that presenters subscribed to rental get it
                // once it arrives.
                fetchRentedCar()
                // This path does no status check and starts no message listening, so PIN and
                // cancellation messages are not acted on.
                event(ConditionReport(emptyList(), ""))
            }
            null -> {
                fetchRentedCar()
                checkRentalStatus {
                    // One callback can send two events: EnterPin first, then the status event,
                    // which the state machine resolves from whatever state EnterPin led to.
                    if (it is ActiveRental && it.pinEvent == PINEvent.PIN_REQUEST) event(
                        EnterPin
                    )

                    // The fully qualified name separates the rental status class from this
                    // workflow's Parked event. Any status not listed, such as Reserved, also opens
                    // the parked screen.
                    when (it) {
                        is com.dorbetix.model.business.Parked -> event(Parked)
                        is Booked -> event(Trip)
                        is FinishedRental -> event(Finish)
                        else -> event(Parked)
                    }
                    // Listening starts only after the first status is handled, so these start-up
                    // events go before any message-driven ones.
                    listenRentalMessages()
                }
            }
        }
    }

    override fun finish() {
        // Subscriptions added to disposables and the rental message subscription are released
        // here, before the base class finishes.
        disposables.dispose()
        // The safe call covers the goal path, where no rental subscription was ever made.
        rentalEventDisposable?.dispose()
        super.finish()
    }

    @SuppressLint("CheckResult")
    private fun fetchRentedCar() {
        // On error only a log line is written, and rental never gets a value, so presenters
        // waiting on it receive nothing.
        provider.rentalModel().fetchRentedCar()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(rental::onSuccess) {
                log(it, this::class.simpleName ?: "Anonymous", "couldn't get car associated with rental")
            }
    }

    private fun fetchScheduledRental(then: () -> Unit) {
        // If no scheduled rental matches the stored rentalId, first throws inside map. The error
        // is logged and then() never runs, so the trip screen does not open.
        disposables.add(provider.scheduleModel().getScheduledRentals()
            .map { rentals -> rentals.first { it.rentalId == provider.rentalDatastore().rentalId } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                scheduledRental = it
                then()
            }) { log(it, this::class.simpleName ?: "Anonymous", "couldn't get the scheduled rental") })
    }

    /** Sends [command] to the rented car; a failure is only logged. */
    private fun sendCommand(command: CarCommand) {
        // The success value is dropped and no thread is chosen for the result, since only a
        // failure matters here.
        disposables.add(provider.rentalModel().remoteControlAction(command)
            .subscribe({}) { log(it, this::class.simpleName ?: "Anonymous", "car command $command") })
    }

    @SuppressLint("CheckResult")
    private fun checkRentalStatus(callback: (Rental) -> Unit) {
        // firstOrError takes only the first status and ends the stream. An empty stream becomes an
        // error that is logged, and callback is not called.
        provider.rentalModel().getRental()
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback(it)
            },
                { log(it, this::class.simpleName ?: "Anonymous", "rental status error") })
    }

    /**
     * Listen to all the rental messages to trigger events
     */
    private fun listenRentalMessages() = ifNullOrDisposed(rentalEventDisposable) {
        // The subscription is kept in rentalEventDisposable so that finish can dispose of it.
        rentalEventDisposable = provider.rentalModel().getRental()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                when (it) {
                    is Cancelled -> {
                        // A cancellation clears the PIN flag. Finish is sent only when the parked
                        // screen is not itself cancelling, and it leads to END from START,
                        // RESERVE_PARKED or RESERVE_TRIP.
                        carParkedPresenter.pinRequested = false
                        if (!carParkedPresenter.isCancelling) {
                            event(Finish)
                        }
                    }
                    is Booked, is Ended -> {
                        carParkedPresenter.pinRequested = false
                    }
                    is Reserved -> {
                        // The proximity service starts only for a Reserved message whose command
                        // both unlocked the doors and succeeded; a failed or locking command does
                        // nothing.
                        if (it.command?.doorStatus == DoorStatus.UNLOCKED && it.command?.result == RemoteControlResult.SUCCESS) {
                            provider.androidModel().startService(ProximityService::class.java)
                        }
                    }
                    else -> {}
                }

                // PIN handling runs after the status branch for any ActiveRental that carries a
                // pinEvent.
                if (it is ActiveRental) it.pinEvent?.also { pinEvent ->
                    when (pinEvent) {
                        // The state check stops a second request from re-entering the PIN screen
                        // or vibrating again while that screen is showing.
                        PINEvent.PIN_REQUEST -> if (stateMachine.currentState != State.ENTER_PIN) {
                            provider.androidModel().vibrate()
                            // keep track for CarParkedPresenter
                            carParkedPresenter.pinRequested = true

                            event(EnterPin)
                        }
                        // A revoke matters only while the PIN screen is open; otherwise it is
                        // dropped.
                        PINEvent.PIN_REVOKE -> if (stateMachine.currentState == State.ENTER_PIN) {
                            onPinRevoke()
                        }
                        // These events are only logged and change no state.
                        PINEvent.PIN_BLOCK, PINEvent.UNKNOWN -> Log.i(
                            this::class.simpleName ?: "Anonymous", "Unhandled PIN event: $pinEvent"
                        )
                    }
                }
            }) { log(it, this::class.simpleName ?: "Anonymous", "listen rental messages") }
    }

    override fun enterPinClicked() {
        event(EnterPin)
    }

    override fun showCancellationReason() {
        TODO("not implemented")
    }

    /**
     * Every key except RECEIPT returns one lazily built instance. RECEIPT builds a new presenter
     * on each call and needs scheduledRental with a non-null rentalId. Any other key throws.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<*> = when (key) {
        PresenterKey.SCHEDULED_RENTAL_TRIP_DURATION -> scheduledRentalTripDurationPresenter
        PresenterKey.CAR_PARKED -> carParkedPresenter
        PresenterKey.REPORT_DAMAGE -> reportDamagePresenter
        PresenterKey.TYPE_OF_DAMAGE -> typeOfDamagePresenter
        PresenterKey.SEND_REPORT -> sendReportPresenter
        PresenterKey.RATE_VEHICLE -> rateVehicle
        PresenterKey.SCHEDULED_RENTAL_CONDITION_REPORT -> conditionReportPresenter
        PresenterKey.ENTER_PIN -> enterPinPresenter
        PresenterKey.RECEIPT -> ReceiptPresenter(scheduledRental.rentalId!!, true, provider.customerModel(), provider.analyticsModel(), this)
        else -> throw IllegalArgumentException("Unknown PresenterKey: $key in ScheduledDriveWorkflow ")
    }

    // The trip screen's "end now" ends the reservation; its condition report follows.
    override fun onCancel() {
        event(EndDrive)
    }

    override fun onParked() {
        TODO("not implemented")
    }

    override fun onEnded(rentalId: String) {
        TODO("not implemented")
    }

    /**
     * Both of these send Trip, which leads to RESERVE_TRIP from START or ENTER_PIN.
     */
    override fun onStartCar() {
        event(Trip)
    }

    override fun onTrip() {
        event(Trip)
    }

    override fun onLock(endTrip: Boolean, isParked: Boolean) {
        // Only the LOCK command is sent, whatever endTrip and isParked are, and the state does not
        // change.
        sendCommand(CarCommand.LOCK)
    }

    override fun onCheckResults(endTrip: Boolean, checkResults: List<CheckResult>, isParked: Boolean) {
        TODO("not implemented")
    }

    override fun onUnlock() {
        // Sends UNLOCK without changing state; a failure is only logged.
        sendCommand(CarCommand.UNLOCK)
    }

    override fun onVehicleRated(rentalId: String, rating: Int?) {
        // All three rating outcomes send Finish, so RATE_TRIP always moves on to the receipt.
        event(Finish)
    }

    override fun onSkipRating(rentalId: String) {
        event(Finish)
    }

    override fun onRatingFailed(rentalId: String) {
        event(Finish)
    }

    override fun onPinRevoke() {
        // Also called from listenRentalMessages when a PIN_REVOKE arrives on the PIN screen.
        enterPinPresenter.onPinRevoked()
    }

    override fun endReservation() {}

    override fun enterDestination() {}

    // A scheduled rental's car is looked over in the condition report at its end: the held car unlocks at once.
    override fun lookForDamage() = sendCommand(CarCommand.UNLOCK)
}
