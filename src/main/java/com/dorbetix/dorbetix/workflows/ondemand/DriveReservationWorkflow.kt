/*
 * Runs one on-demand drive as a state machine: presenter callbacks and live rental updates become
 * events, each event follows a declared transition, and entry actions set up and start the
 * presenter for the new state. start() reads the rental status once to choose the first state and
 * then listens for rental updates until finish() disposes that subscription. The rented car is
 * fetched into a single-value subject that every car-aware presenter shares, so each one receives
 * the car whenever it arrives. Presenters are created lazily and reused, and per-state inputs such
 * as commands, flags and rentalId are written onto them before startPresenter. The receipt id, the
 * car and rentalId are saved to and restored from the state bundle.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.FinishedRental
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.CheckResult
import com.dorbetix.model.services.dorbetix.channels.DoorStatus
import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.thirdparty.ForterNavigation
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.DriveFinished
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.RouteClicked
import com.dorbetix.dorbetix.workflows.RouteUpdated
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.profile.ReceiptPresenter
import com.dorbetix.dorbetix.workflows.shared.RequestReviewPresenter
import io.branch.referral.Branch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject

/**
 * Has the same text as the bundle key that onSaveState and onRestoreState use for the rented car.
 */
private const val CAR = "CAR"

/**
 * Has the same text as the bundle key that onSaveState and onRestoreState use for the receipt id.
 */
private const val RECEIPT_ID = "RECEIPT_ID"

class DriveReservationWorkflow(override public val provider: ModelProvider, val goal: Goal?) :
    BaseWorkflow(),
    ReportDamageEvents,
    LookForDamageEvents,
    TypeOfDamageEvents,
    TripSummaryEvents,
    EndDriveEvents,
    CheckResultsEvents,
    StartCarEvents,
    TripDurationEvents,
    UnlockEvents,
    LockEvents,
    EnterPinEvents,
    ReceiptPresenter.Events,
    SendReportEvents,
    CarParkedEvents,
    DriveCancellationEvents,
    RateVehiclePresenter.Events,
    RequestReviewPresenter.Events {

    /**
     * Set by onReceiptClicked or restored from the bundle; receiptPresenter() reads it with !!, so
     * it must be non-null before the RECEIPT state is entered.
     */
    private var receiptId : String? = null
    /**
     * Internal because ListenRentalMessagesAction assigns it; finish() disposes it to stop the
     * live rental listener.
     */
    internal var rentalEventDisposable: Disposable? = null
    /**
     * Written when SUMMARY is entered with an Ended event; tripSummaryPresenter reads it with !!
     * when it is first created.
     */
    private var rentalId = null as String?
    private val rental = SingleSubject.create<DriveCar>()

    // Transitions between the drive states, and the presenters started when a state is entered.
    override val stateMachine: StateMachine<State> = StateMachine(
        DriveReservationWorkflow::class.simpleName ?: "Anonymous",
        State.START,
        transition(State.START, Parked::class, State.CAR_PARKED),
        transition(State.START, Unlocking::class, State.UNLOCKING),
        transition(State.START, StartCar::class, State.START_CAR),
        transition(State.START, EnterPin::class, State.ENTER_PIN),
        transition(State.START, Trip::class, State.TRIP),
        transition(State.START, Locking::class, State.LOCKING),
        transition(State.START, Finish::class, State.FINISH),

        transition(State.CAR_PARKED, Unlocking::class, State.UNLOCKING),
        transition(State.CAR_PARKED, LookForDamage::class, State.LOOK_FOR_DAMAGE),
        transition(State.CAR_PARKED, StartCar::class, State.START_CAR),
        transition(State.CAR_PARKED, Locking::class, State.LOCKING),
        transition(State.CAR_PARKED, Trip::class, State.TRIP),
        transition(State.CAR_PARKED, EnterPin::class, State.ENTER_PIN),
        transition(State.CAR_PARKED, CancellationReason::class, State.CANCEL_REASON),
        transition(State.CAR_PARKED, Ended::class, State.SUMMARY),
        transition(State.CAR_PARKED, Finish::class, State.FINISH),
        transition(State.CAR_PARKED, Parked::class, State.CAR_PARKED),

        transition(State.CANCEL_REASON, Undo::class, State.FINISH),

        transition(State.LOOK_FOR_DAMAGE, Undo::class, State.CAR_PARKED),
        transition(State.LOOK_FOR_DAMAGE, Unlocking::class, State.UNLOCKING),
        transition(State.LOOK_FOR_DAMAGE, ReportDamage::class, State.DAMAGE_REPORT),
        transition(State.LOOK_FOR_DAMAGE, Ended::class, State.SUMMARY),

        transition(State.DAMAGE_REPORT, TypeOfDamage::class, State.TYPE_OF_DAMAGE),
        transition(State.DAMAGE_REPORT, SendReport::class, State.SEND_REPORT),
        transition(State.DAMAGE_REPORT, Undo::class, State.LOOK_FOR_DAMAGE),

        transition(State.TYPE_OF_DAMAGE, DamageReport::class, State.DAMAGE_REPORT),
        transition(State.TYPE_OF_DAMAGE, Undo::class, State.DAMAGE_REPORT),

        transition(State.SEND_REPORT, Unlocking::class, State.UNLOCKING),
        transition(State.SEND_REPORT, Finish::class, State.FINISH),
        transition(State.SEND_REPORT, Undo::class, State.DAMAGE_REPORT),

        transition(State.UNLOCKING, UnlockFailed::class, State.CAR_PARKED),
        transition(State.UNLOCKING, EnterPin::class, State.ENTER_PIN),
        transition(State.UNLOCKING, StartCar::class, State.START_CAR),
        transition(State.UNLOCKING, Trip::class, State.TRIP),

        transition(State.ENTER_PIN, StartCar::class, State.START_CAR).doAction {
            // Only the ENTER_PIN to START_CAR path refreshes the start-car presenter's message;
            // the other paths into START_CAR only start the presenter.
            startCarPresenter.updateStartCarMessage()
        },
        transition(State.ENTER_PIN, Undo::class, State.CAR_PARKED),
        transition(State.ENTER_PIN, Finish::class, State.FINISH),

        transition(State.START_CAR, EnterPin::class, State.ENTER_PIN),
        transition(State.START_CAR, Trip::class, State.TRIP),
        transition(State.START_CAR, Undo::class, State.CAR_PARKED),
        transition(State.START_CAR, Ended::class, State.SUMMARY),
        transition(State.START_CAR, Finish::class, State.FINISH),

        transition(State.TRIP, Unlocking::class, State.UNLOCKING_DURING_TRIP).doAction {
            // UNLOCKING_DURING_TRIP has no entry action, so the unlock presenter is started here.
            // Its result comes back through onUnlockResult: a failure sends UnlockFailed back to
            // TRIP, and a success reads the rental status again, where Booked sends Trip.
            startPresenter(PresenterKey.UNLOCK)
        },
        transition(State.TRIP, Locking::class, State.LOCKING),
        transition(State.TRIP, Parked::class, State.CAR_PARKED),
        transition(State.TRIP, EndingFailed::class, State.TRIP),
        transition(State.TRIP, EnterPin::class, State.ENTER_PIN),
        transition(State.TRIP, Ended::class, State.SUMMARY),
        transition(State.TRIP, Finish::class, State.FINISH),

        transition(State.UNLOCKING_DURING_TRIP, UnlockFailed::class, State.TRIP),
        transition(State.UNLOCKING_DURING_TRIP, Trip::class, State.TRIP),

        transition(State.LOCKING, LockFailed::class, State.TRIP),
        transition(State.LOCKING, Locked::class, State.ENDING),
        transition(State.LOCKING, Finish::class, State.FINISH),
        transition(State.LOCKING, CheckFailed::class, State.CHECK_RESULTS),
        transition(State.LOCKING, Ended::class, State.SUMMARY),

        transition(State.CHECK_RESULTS, Locking::class, State.LOCKING),
        transition(State.CHECK_RESULTS, Parked::class, State.CAR_PARKED),
        transition(State.CHECK_RESULTS, Trip::class, State.TRIP),

        transition(State.ENDING, Parked::class, State.CAR_PARKED),
        transition(State.ENDING, Ended::class, State.RATE_VEHICLE),
        transition(State.ENDING, EndingFailed::class, State.TRIP),
        transition(State.ENDING, CheckFailed::class, State.CHECK_RESULTS),
        transition(State.ENDING, Finish::class, State.FINISH),

        transition(State.RATE_VEHICLE, Ended::class, State.SUMMARY),
        transition(State.RATE_VEHICLE, RequestReview::class, State.REQUEST_REVIEW).doAction { event ->
            popToTag(WorkflowKey.MAIN)
            // The back stack is popped to the main workflow before the review presenter gets the
            // rental id it needs and is started.
            requestReviewPresenter.rentalId = event.rentalId
            startPresenter(PresenterKey.REQUEST_REVIEW)
        },
        transition(State.RATE_VEHICLE, Undo::class, State.SUMMARY),

        transition(State.REQUEST_REVIEW, Undo::class, State.SUMMARY),
        transition(State.REQUEST_REVIEW, Ended::class, State.SUMMARY),

        transition(State.SUMMARY, Undo::class, State.FINISH),
        transition(State.SUMMARY, Receipt::class, State.RECEIPT),

        transition(State.RECEIPT, Undo::class, State.FINISH),

        transition(State.FINISH, Parked::class, State.CAR_PARKED),

        onEntry(State.CAR_PARKED) {
            // CAR_PARKED can be re-entered, for example by its own Parked self-transition or from
            // TRIP, so the presenter is started only when it is not already active in this
            // workflow; otherwise a second copy would be pushed.
            if(!AppDirector.isPresenterActiveInWorkflow(WorkflowKey.DRIVE_RESERVATION, PresenterKey.CAR_PARKED)) {
                startPresenter(PresenterKey.CAR_PARKED)
            }
        },

        onEntry(State.CANCEL_REASON, CancellationReason::class) {
            // The entry action is keyed to the CancellationReason event, which only the transition
            // from CAR_PARKED delivers.
            startPresenter(PresenterKey.CANCEL_REASON)
        },

        onEntry(State.RECEIPT) {
            startPresenter(PresenterKey.RECEIPT)
        },

        onEntry(State.UNLOCKING) {
            startPresenter(PresenterKey.UNLOCK)
        },

        onEntry(State.LOCKING, Locking::class) { event ->
            lockPresenter.command = if(event.endTrip) CarCommand.END_BOOKING else CarCommand.PARK
            // The command comes from endTrip: true gives END_BOOKING and false gives PARK. Because
            // the lock presenter is a shared lazy instance, these fields must be written before
            // startPresenter.
            lockPresenter.isParked = event.isParked

            startPresenter(PresenterKey.LOCK)
        },

        onEntry(State.ENTER_PIN) {
            startPresenter(PresenterKey.ENTER_PIN)
        },

        onEntry(State.START_CAR) {
            startPresenter(PresenterKey.START_CAR)
        },

        onEntry(State.TRIP) {
            // Runs on every entry into TRIP, including returns after UnlockFailed, LockFailed or
            // EndingFailed, so doStart is called again each time.
            tripDurationPresenter.doStart()
            startPresenter(PresenterKey.TRIP_DURATION)
        },

        onEntry(State.RATE_VEHICLE, Ended::class) { event ->
            rateVehicle.setRentalId(event.rentalId)
            // RATE_VEHICLE is entered only from ENDING through an Ended event, which supplies the
            // rental id to rate.
            startPresenter(PresenterKey.RATE_VEHICLE)
        },

        onEntry(State.ENDING, Locked::class) { event ->
            endDrivePresenter.command = event.command
            // ENDING is entered only from LOCKING through Locked, so the command and parked flag
            // are the ones onLockResult received from the lock step.
            endDrivePresenter.isParked = event.isParked

            // The end-drive presenter starts only after command and isParked are set on it.
            startPresenter(PresenterKey.END_DRIVE)
        },

        onEntry(State.CHECK_RESULTS, CheckFailed::class) { event ->
            checkResultsPresenter.checkResults = event.checkResults
            // CheckFailed comes from onCheckResults; the flags are kept so that a later Locking
            // from CHECK_RESULTS can retry with the same intent.
            checkResultsPresenter.endTrip = event.endTrip
            checkResultsPresenter.isParked = event.isParked

            // The check-results presenter starts only after its results and flags are filled in.
            startPresenter(PresenterKey.CHECK_RESULTS)
        },

        onEntry(State.SUMMARY, Ended::class) { event ->
            rentalId = event.rentalId
            // rentalId has to be stored before TRIP_SUMMARY starts, because creating the summary
            // presenter dereferences it with !!.
            startPresenter(PresenterKey.TRIP_SUMMARY)
            // Each entry into the summary is also reported as a DriveSummary navigation to the
            // Forter model.
            provider.forterModel().trackNavigation(ForterNavigation.DriveSummary)
        },

        onEntry(State.LOOK_FOR_DAMAGE) {
            startPresenter(PresenterKey.LOOK_FOR_DAMAGE)
        },

        onEntry(State.DAMAGE_REPORT, DamageReport::class) { event ->
            reportDamagePresenter.damageTypesSelected(event.damageTypes, event.moreDetails)
        },

        onEntry(State.DAMAGE_REPORT) {
            // DAMAGE_REPORT has two entry actions: the DamageReport one passes the selections from
            // TYPE_OF_DAMAGE into the presenter, and this one starts the presenter on every entry,
            // Undo included.
            startPresenter(PresenterKey.REPORT_DAMAGE)
        },

        onEntry(State.TYPE_OF_DAMAGE) {
            startPresenter(PresenterKey.TYPE_OF_DAMAGE)
        },

        onEntry(State.SEND_REPORT, SendReport::class) { event ->
            sendReportPresenter.damageLocations = event.damageLocations.toList()
            // toList gives the presenter its own list copies instead of the event's collections.
            sendReportPresenter.damageTypes = event.damageTypes.toList()
            sendReportPresenter.imagePaths = event.imagePaths.toList()
            sendReportPresenter.moreDetails = event.moreDetails
            // The event's endTrip flag is stored as the presenter's isCancelled.
            sendReportPresenter.isCancelled = event.endTrip

            // All report inputs are set before the send-report presenter is started.
            startPresenter(PresenterKey.SEND_REPORT)
        },

        onEntry(State.FINISH) {
            // DriveFinished is broadcast before finish() disposes the rental listener and ends the
            // workflow.
            sendGlobalEvent(DriveFinished)
            finish()
        }
    )

    /**
     * Fetches the car, then reads the rental status once to pick the first state. A business
     * Parked status sends Parked and goes to CAR_PARKED, Booked sends Trip and goes to TRIP,
     * FinishedRental sends Finish and goes to FINISH, and any other status, such as Reserved, also
     * sends Parked. A pending PIN request sends EnterPin before that routing event.
     */
    override fun start() {
        fetchRentedCar()
        checkRentalStatus { status ->
            if (status is ActiveRental && status.pinEvent == PINEvent.PIN_REQUEST) {
                event(EnterPin)
            }

            when(status) {
                is com.dorbetix.model.business.Parked -> {
                    event(Parked)
                }
                is Booked -> {
                    event(Trip)
                }
                is FinishedRental -> {
                    event(Finish)
                }
                else -> {
                    event(Parked)
                }
            }
            // The live listener is attached only inside the status callback, so it starts only
            // after the first status read succeeds; when that read fails, the error is logged and
            // nothing listens.
            listenRentalMessages()
        }
    }

    override fun finish() {
        // Disposes the live rental subscription before the base workflow finishes; a null
        // disposable is skipped.
        rentalEventDisposable?.dispose()
        super.finish()
    }

    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        // The car is fetched again, and a saved car is pushed as well; the SingleSubject keeps
        // whichever value arrives first and ignores the other.
        fetchRentedCar()
        receiptId = state.getString("RECEIPT_ID")
        val parcelable = state.getParcelable<DriveCar?>("CAR")
        if(null != parcelable) {
            rental.onSuccess(parcelable)
        }
        rentalId = state.getString("rentalId")
    }

    /**
     * The receipt id is written even when null, the car only if the subject already holds one, and
     * rentalId only when it is set. The keys must match the ones read in onRestoreState.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putString("RECEIPT_ID", receiptId)
        rental.value?.let { outState.putParcelable("CAR", it) }
        rentalId?.let { outState.putString("rentalId", it)}
    }

    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        // RouteUpdated is the only global event handled; it pushes the destination to the car,
        // logs any error and ignores success.
        if(globalEvent == RouteUpdated) {
            provider.driveModel().sendDestinationToCar()
                    .subscribe({ },
                            { e -> log(e, this::class.simpleName ?: "Anonymous", "send destination")})
        }
    }

    override fun onUnlockResult(state: ProgressMessage) {
        // FAILED sends UnlockFailed, which returns UNLOCKING to CAR_PARKED or
        // UNLOCKING_DURING_TRIP to TRIP. For any other result the status is read again: Reserved
        // sends StartCar, Booked sends Trip, and any other status sends nothing.
        if(state.result == ProgressResult.FAILED) {
            event(UnlockFailed)
        }
        else {
            checkRentalStatus { status ->
                when(status) {
                    is Reserved -> {
                        event(StartCar)
                    }
                    is Booked -> {
                        event(Trip)
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onLockResult(state: ProgressMessage, command: CarCommand?, isParked: Boolean) {
        // SUCCESS with a command sends Locked, which moves LOCKING to ENDING; SUCCESS with a null
        // command sends nothing. FAILED sends LockFailed back to TRIP, and any other result is
        // ignored.
        when(state.result) {
            ProgressResult.SUCCESS -> {
                if(command != null) {
                    event(Locked(command, isParked))
                }
            }
            ProgressResult.FAILED -> {
                event(LockFailed)
            }
            else -> {

            }
        }
    }

    /**
     * Where Ended leads depends on the current state: from ENDING it goes to RATE_VEHICLE, and
     * from TRIP, LOCKING, START_CAR, CAR_PARKED or LOOK_FOR_DAMAGE it goes straight to SUMMARY.
     */
    override fun onEnded(rentalId: String) {
        event(Ended(rentalId))
    }

    override fun onParked() {
        event(Parked)
    }

    override fun onErrorEndingDrive() {
        event(EndingFailed)
    }

    /**
     * From LOOK_FOR_DAMAGE, Unlocking leads to UNLOCKING.
     */
    override fun onLooksGood() {
        event(Unlocking)
    }

    override fun onDamageFound() {
        event(ReportDamage)
    }

    override fun onDamageTypeEntered(damageTypes: List<String>, moreDetails: String) {
        event(DamageReport(damageTypes, moreDetails))
    }

    override fun onReportDamageTypes() {
        event(TypeOfDamage)
    }

    override fun sendReport(info: SendReport) {
        event(info)
    }

    override fun onStartCar() {
        event(StartCar)
    }

    override fun onCancel() {
        event(Finish)
    }

    override fun onTrip() {
        event(Trip)
    }

    /**
     * A sent report continues to unlocking; SEND_REPORT has an Unlocking transition to UNLOCKING.
     */
    override fun onReportSent() {
        event(Unlocking)
    }

    override fun onUnlock() {
        event(Unlocking)
    }

    // Damage check only while the doors aren't already unlocked; otherwise go straight to starting the car.
    override fun lookForDamage() {
        // A status that is not ActiveRental fails both checks and sends StartCar. An ActiveRental
        // with no command, or with any door status other than UNLOCKED, sends LookForDamage. An
        // ActiveRental whose doors are UNLOCKED sends StartCar.
        checkRentalStatus { status ->
            if(status is ActiveRental && status.command == null) {
                event(LookForDamage)
            }
            else if(status is ActiveRental && status.command?.doorStatus != DoorStatus.UNLOCKED) {
                event(LookForDamage)
            }
            else {
                event(StartCar)
            }
        }
    }

    override fun onLock(endTrip: Boolean, isParked: Boolean) {
        handleLock(endTrip, isParked)
    }

    override fun onCheckResults(endTrip: Boolean, checkResults: List<CheckResult>, isParked: Boolean) {
        event(CheckFailed(checkResults, endTrip, isParked))
    }

    override fun enterDestination() {
        sendGlobalEvent(RouteClicked)
    }

    override fun onReceiptClicked(id: String) {
        // The id must be stored before Receipt, because entering RECEIPT builds the presenter from
        // receiptId with !!.
        receiptId = id
        event(Receipt)
    }

    override fun onInviteClicked() {
        // The Branch identity is set to the customer id before the referral link is generated for
        // that same customer.
        Branch.getInstance().setIdentity(provider.customerProfile().customerProfile.customerId)
        provider.androidModel().generateBranchReferralLink(
                provider.customerProfile().customerProfile.firstName,
                provider.customerProfile().customerProfile.customerId
        )
    }

    override fun enterPinClicked() {
        event(EnterPin)
    }

    override fun onPinRevoke() {
        // Called only while in ENTER_PIN. It resets the PIN screen, refreshes the start-car
        // message and clears the car-parked PIN flag that the listener set.
        enterPinPresenter.onPinRevoked()
        startCarPresenter.updateStartCarMessage()

        carParkedPresenter.pinRequested = false
    }

    override fun showCancellationReason() {
        event(CancellationReason)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @SuppressLint("CheckResult")
    fun handleLock(endTrip: Boolean, isParked: Boolean) {
        // The referral event is sent only when the trip ends and this is the customer's first paid
        // drive. It runs asynchronously and Locking is sent without waiting for it; errors are
        // only logged.
        if (endTrip && provider.customerModel().isFirstPaidDrive()) {
            provider.customerModel().getReferrer()
                    .subscribe({ referrer ->
                        referrer?.let {
                            provider.androidModel().sendDriveCompleteBranchEvent(it)
                        }
                    }, { e -> log(e, this::class.simpleName ?: "Anonymous") })
        }
        event(Locking(endTrip, isParked))
    }

    override fun onVehicleRated(rentalId: String, rating: Int?) {
        // The rating, which may be null, decides the path: when it meets the review criteria
        // RequestReview goes to REQUEST_REVIEW, otherwise Ended goes to SUMMARY.
        if(provider.customerModel().meetsReviewCriteria(rating)) {
            event(RequestReview(rentalId))
        }
        else
            event(Ended(rentalId))
    }

    override fun onSkipRating(rentalId: String) {
        event(Ended(rentalId))
    }

    override fun onRatingFailed(rentalId: String) {
        event(Ended(rentalId))
    }

    override fun onMaybeLater(rentalId: String) {
        event(Ended(rentalId))
    }

    override fun onReviewApp(rentalId: String) {
        // The app review is opened and recorded before the summary is shown through Ended.
        provider.androidModel().reviewApp()
        provider.customerModel().setHasReviewedApp()
        event(Ended(rentalId))
    }

    private fun fetchRentedCar() {
        // Completes the shared rental subject on the main thread, so each presenter holding it
        // gets the car even if that presenter was created earlier; a failure is logged and the
        // subject stays empty.
        provider.rentalModel()
                .fetchRentedCar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rental.onSuccess(it) },
                        { e -> log(e, this::class.simpleName ?: "Anonymous", "couldn't get car associated with rental") }
                )
    }

    /**
     * Unlike the lazy presenters, a new receipt presenter is built on every request, and the
     * receiptId current at that moment is used.
     */
    private fun receiptPresenter() : ReceiptPresenter {
        return ReceiptPresenter(
                receiptId!!,
                true,
                provider.customerModel(),
                provider.analyticsModel(),
                this)
    }

    /**
     * Lazy presenters are created on first request and then reused with whatever fields the entry
     * actions last set. RECEIPT is built fresh each time, and any key not listed throws
     * IllegalArgumentException.
     */
    override fun getPresenter(key: PresenterKey) : BasePresenter<*> {
        return when (key) {
            PresenterKey.LOOK_FOR_DAMAGE -> {
                lookForDamagePresenter
            }
            PresenterKey.REPORT_DAMAGE -> {
                reportDamagePresenter
            }
            PresenterKey.TYPE_OF_DAMAGE -> {
                typeOfDamagePresenter
            }
            PresenterKey.SEND_REPORT -> {
                sendReportPresenter
            }
            PresenterKey.UNLOCK -> {
                unlockPresenter
            }
            PresenterKey.LOCK -> {
                lockPresenter
            }
            PresenterKey.END_DRIVE -> {
                endDrivePresenter
            }
            PresenterKey.TRIP_SUMMARY -> {
                tripSummaryPresenter
            }
            PresenterKey.ENTER_PIN -> {
                enterPinPresenter
            }
            PresenterKey.START_CAR -> {
                startCarPresenter
            }
            PresenterKey.TRIP_DURATION -> {
                tripDurationPresenter
            }
            PresenterKey.CHECK_RESULTS -> {
                checkResultsPresenter
            }
            PresenterKey.CAR_PARKED -> {
                carParkedPresenter
            }
            PresenterKey.CANCEL_REASON -> {
                cancelReason
            }
            PresenterKey.RECEIPT -> {
                receiptPresenter()
            }
            PresenterKey.RATE_VEHICLE -> {
                rateVehicle
            }
            PresenterKey.REQUEST_REVIEW -> {
                requestReviewPresenter
            }

            else -> throw IllegalArgumentException("unknown $key")
        }
    }

    /**
     * Like most presenters below, this one receives the shared rental subject rather than a car
     * value, so it can be created before the car has been fetched.
     */
    private val lookForDamagePresenter by lazy {
        LookForDamagePresenter(
                rental,
                provider.damageReportModel(),
                provider.customerModel(),
                provider.rentalDatastore(),
                this)
    }

    private val typeOfDamagePresenter by lazy {
        TypeOfDamagePresenter(
                rental,
                provider.damageReportModel(),
                this)
    }

    private val sendReportPresenter by lazy {
        SendReportPresenter(
                rental,
                provider.rentalModel(),
                provider.androidModel(),
                provider.rentalDatastore(),
                provider.damageReportModel(),
                provider.customerModel(),
                this)
    }

    private val reportDamagePresenter by lazy {
        ReportDamagePresenter(
                rental,
                provider.customerModel(),
                provider.androidModel(),
                provider.analyticsModel(),
                this)
    }

    private val unlockPresenter by lazy {
        UnlockPresenter(
                rental,
                provider.rentalModel(),
                provider.androidModel(),
                this
        )
    }

    private val lockPresenter by lazy {
        LockPresenter(
                rental,
                provider.rentalModel(),
                provider.androidModel(),
                this
        )
    }

    private val endDrivePresenter by lazy {
        EndDrivePresenter(
                rental,
                provider.rentalModel(),
                provider.androidModel(),
                provider.locationModel(),
                this
        )
    }

    /**
     * rentalId is read once, when the presenter is first created, so it must already be set;
     * SUMMARY's entry action does this before starting the presenter.
     */
    private val tripSummaryPresenter by lazy {
        TripSummaryPresenter(
                provider.customerModel(),
                this, rentalId!!)
    }

    private val startCarPresenter by lazy {
        StartCarPresenter(
                rental,
                provider.rentalModel(),
                provider.androidModel(),
                this)
    }

    private val tripDurationPresenter by lazy {
        TripDurationPresenter(
                rental,
                provider.rentalModel(),
                this
        )
    }

    /**
     * This presenter does not receive the rental subject; it works only through the models and
     * this workflow.
     */
    private val enterPinPresenter by lazy {
        EnterPinPresenter(
                provider.rentalModel(),
                provider.androidModel(),
                provider.fingerprintModel(),
                provider.customerModel(),
                provider.customerProfile(),

                this
        )
    }

    private val checkResultsPresenter by lazy {
        CheckResultsPresenter(
                provider.rentalModel(),
                provider.androidModel(),
                rental,
                this
        )
    }

    private val rateVehicle by lazy {
        RateVehiclePresenter(
            provider.rentalModel(),
            provider.driveModel(),
            this
        )
    }

    /**
     * Internal because ListenRentalMessagesAction reads isCancelling and writes pinRequested on
     * it.
     */
    internal val carParkedPresenter by lazy {
        CarParkedPresenter(
                provider.rentalModel(),
                provider.driveModel(),
                provider.customerModel(),
                provider.locationModel(),
                provider.systemModel(),
                provider.androidModel(),
                rental,
                provider.analyticsModel(),
                provider.forterModel(),
                this
        )
    }

    private val cancelReason by lazy {
        CancellationReasonPresenter(
                this,
                provider.rentalModel()
        )
    }

    private val requestReviewPresenter by lazy {
        RequestReviewPresenter(this)
    }

    // Subscribes to rental updates only once; a live subscription is kept.
    private fun listenRentalMessages() {
        rentalEventDisposable.ifNullOrDisposed(ListenRentalMessagesAction(this))
    }

    private fun checkRentalStatus(callback: (Rental) -> Unit) {
        // Takes only the first rental emission and delivers it on the main thread; on error the
        // failure is logged and the callback is never called.
        provider.rentalModel().getRental()
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback(it) },
                        { e -> log(e, this::class.simpleName ?: "Anonymous", "rental status error") })
    }

    enum class Goal {
        RESTORE,
        RESERVED_UNLOCK,
        PARK_UNLOCK,
        PARK_END_TRIP,
        ENTER_PIN,
        UNKNOWN
    }
}
