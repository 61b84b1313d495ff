/*
 * Tracks the customer's single car rental by combining REST calls with pushed channel messages,
 * and exposes the current state as an Rx stream. Ids for the rental, event, car and service live
 * in RentalDatastore, and nearly every call reads them from there. Channel messages only trigger
 * updateRentalState, which fetches rental details, maps them to a Rental through
 * rentalEventFromResponse and pushes the result to rentalFeed. Pending command results and PIN
 * events are held in fields until that mapping consumes them. When an Ended or Cancelled state
 * arrives, all subscriptions and stored state are torn down.
 */
package com.dorbetix.model.business

import android.util.Log
import android.util.NoSuchPropertyException

import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.CheckFailResults
import com.dorbetix.model.services.dorbetix.channels.CheckResult
import com.dorbetix.model.services.dorbetix.channels.DriveChannelMessage
import com.dorbetix.model.services.dorbetix.channels.EngineEvent
import com.dorbetix.model.services.dorbetix.channels.MessageChannel
import com.dorbetix.model.services.dorbetix.channels.PINEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlEvent
import com.dorbetix.model.services.dorbetix.channels.RemoteControlResult
import com.dorbetix.model.services.dorbetix.channels.RentalCancellation
import com.dorbetix.model.services.dorbetix.channels.RentalCancellationResult
import com.dorbetix.model.services.dorbetix.channels.RentalChannelMessage
import com.dorbetix.model.services.dorbetix.channels.RentalEvent
import com.dorbetix.model.services.dorbetix.channels.RentalEventResult
import com.dorbetix.model.services.dorbetix.channels.VehiclePinEvent
import com.dorbetix.model.services.dorbetix.channels.VehicleStatus
import com.dorbetix.model.services.dorbetix.endpoints.AcceptChecksBody
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.services.dorbetix.endpoints.PinResponse
import com.dorbetix.model.services.dorbetix.endpoints.RentalByIdResponse
import com.dorbetix.model.services.dorbetix.endpoints.RentalDetailResponse
import com.dorbetix.model.services.dorbetix.endpoints.RentalService
import com.dorbetix.model.services.dorbetix.endpoints.SignalService
import com.dorbetix.model.services.dorbetix.endpoints.UnlockService
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.json2Error
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtc
import com.dorbetix.model.util.getCurrentTime
import com.dorbetix.model.util.retryHandler

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class SLRentalModel(
        customerProfile: CustomerProfileService,
        private val rentalService: RentalService,
        rentalDatastore: RentalDatastore,
        regionModel: ServiceRegionModel,
        private val driveModel: DriveModel,
        private val unlockService: UnlockService,
        private val signalService: SignalService,
        locModel: LocationModel,
        private val rentalChannel: MessageChannel<RentalChannelMessage>,
        private val driveChannel: MessageChannel<DriveChannelMessage>):RentalModel {

    private val customerService: CustomerProfileService = customerProfile
    private val data: RentalDatastore = rentalDatastore
    /**
     * Must stay declared above driveServiceObservable, because property initializers run in order
     * and makeObservable reads this field during construction.
     */
    private val serviceRegionModel: ServiceRegionModel = regionModel
    private val locationModel: LocationModel = locModel

    /**
     * A BehaviorSubject replays the latest rental state to each new subscriber. Detail requests
     * answer on io threads of their own, often at once: serialized, no state is lost between two.
     */
    private val rentalFeed = BehaviorSubject.create<Rental>().toSerialized()
    /**
     * Starts with an empty CheckFailResults, so each new subscriber gets a value at once. A
     * successful command or accepted checks resets it to empty again.
     */
    private val checkFailResultsFeed = BehaviorSubject.createDefault(CheckFailResults())
    /**
     * Set by a RemoteControlEvent and attached to the next Reserved, Parked or Booked state built
     * by rentalEventFromResponse, which reads and then clears it.
     */
    private var lastCommandResult: RemoteControlEvent? = null
    /**
     * Holds only PIN_REQUEST or PIN_REVOKE from the channel. It is cleared when a rental starts,
     * when a state is mapped, and when the rental ends.
     */
    private var pinEvent: PINEvent? = null
    /**
     * Built once at construction. getDriveServiceIds(false) is the only code that rebuilds it.
     */
    private var driveServiceObservable: Observable<List<String>> = makeObservable()
    private var channelDisposable: Disposable? = null
    private var pullingDisposable: Disposable? = null
    private var driveDisposable: Disposable? = null

    /**
     * Returns one of three things. With a stored rental it returns the shared feed and queues a
     * fresh detail fetch whose result arrives on that feed later. With no stored rental it returns
     * the single server lookup. With no customer profile it returns a stream that completes
     * without items.
     */
    override fun getRental(): Observable<Rental> =
            if (customerService.hasCustomerProfile()) {
                if (data.hasRental()) {
                    observeRentalChannel()
                    updateRentalState()
                    rentalFeed
                } else {
                    getLatestRental().toObservable()
                }
            } else {
                Observable.empty()
            }

    private fun observeRentalChannel() {
        // The listener is created inside ifNullOrDisposed(channelDisposable), so getRental can be
        // called repeatedly without opening a second listener while one is held.
        ifNullOrDisposed(channelDisposable) {
            channelDisposable = getRentalChannel()
                    .subscribe({
                           message ->
                        when(message) {
                            is RentalEvent -> {
                                when (message.result) {
                                    RentalEventResult.RESERVATION_ACK,
                                    RentalEventResult.RENTAL_STARTED,
                                    RentalEventResult.RENTAL_ENDED -> {
                                        // The PIN is cleared before the refresh so a PIN from the
                                        // reservation phase is not attached to the started
                                        // rental's state.
                                        if (message.result == RentalEventResult.RENTAL_STARTED) {
                                            pinEvent = null
                                        }
                                        updateRentalState()
                                    }
                                    else -> { }
                                }
                            }
                            is RemoteControlEvent -> {
                                // Stored here and shown on the next mapped state. A success also
                                // clears earlier check failures.
                                lastCommandResult = message
                                if (message.result == RemoteControlResult.SUCCESS) {
                                    checkFailResultsFeed.onNext(CheckFailResults())
                                }
                                updateRentalState()
                            }
                            is RentalCancellation -> {
                                when (message.status) {
                                    RentalCancellationResult.CANCELED  -> updateRentalState()
                                    else -> { }
                                }
                            }
                            is VehiclePinEvent -> {
                                if (message.pinEvent == PINEvent.PIN_REQUEST ||
                                    message.pinEvent == PINEvent.PIN_REVOKE) {
                                    // Other PIN event kinds still trigger a refresh but are not
                                    // kept.
                                    pinEvent = message.pinEvent
                                }
                                updateRentalState()
                            }
                            is EngineEvent -> {
                                updateRentalState()
                            }
                            is CheckFailResults -> {
                                // Check failures go only to their own feed; they do not trigger a
                                // detail fetch.
                                checkFailResultsFeed.onNext(message)
                            }
                            else -> { }
                        }
                    }, {
                        e -> log(e, this::class.simpleName ?: "Anonymous", "error listening to rental channel")
                    })
        }
    }

    private fun getRentalChannel(): Observable<RentalChannelMessage> {
        // A blank event id means no channel can be named, so the rental gets no pushed updates.
        if (data.eventId.isBlank()) {
            return Observable.empty()
        }
        // the channel is named by the part of the event id before '@'
        val parts = data.eventId.split("@")
        // For example, "abc@host" listens on "abc", while "@host" gives a blank first part and an
        // empty stream.
        return if (parts.isNotEmpty() && parts[0].isNotBlank()) {
            rentalChannel.messages(parts[0])
        } else {
            Observable.empty()
        }
    }

    /**
     * Fires a detail request on its own subscription and returns at once. The result reaches
     * callers only through rentalFeed, and failures are logged without emitting anything, so
     * subscribers keep the previous state.
     */
    private fun updateRentalState() {
        rentalService.getDetailsWithError(data.rentalId)
                .subscribe({
                    result ->
                    val httpResponse = result.response()
                    if (httpResponse != null && httpResponse.isSuccessful) {
                        val rentalEvent = rentalEventFromResponse(httpResponse.body() ?:
                                throw IllegalStateException("Response with no body"))
                        rentalFeed.onNext(rentalEvent)
                        when (rentalEvent) {
                            is Ended, is Cancelled -> {
                                    channelDisposable?.dispose()
                                    channelDisposable = null
                                    pullingDisposable?.dispose()
                                    pullingDisposable = null
                                    driveDisposable?.dispose()
                                    driveDisposable = null
                                    lastCommandResult = null
                                    pinEvent = null
                                    clearState()
                            }
                            else -> { }
                        }
                    } else if (httpResponse != null && !httpResponse.isSuccessful) {
                        //building error object
                        val errorBody = httpResponse.errorBody()
                        // Only the parsed error code is logged; no state changes on a failed
                        // response.
                        val errorObj = errorBody?.string().json2Error()
                        Log.d(this::class.simpleName ?: "Anonymous", "rentalEvents response failed ${errorObj.code}")
                    } else {
                        Log.w(this::class.simpleName ?: "Anonymous", "rentalEvents unidentified $httpResponse")
                    }
                }, {
                    e -> log(e, this::class.simpleName ?: "Anonymous", "get rental details error")
                })
    }

    /**
     * Besides building the Rental, this writes the response's non-blank ids and times back into
     * the datastore, so blank fields keep their stored values. scheduledRequestId is the exception
     * and is always overwritten, including with null.
     */
    private fun rentalEventFromResponse(r: RentalDetailResponse): Rental {
        ifNotBlank(r.booked_date_time) { data.bookedTime = it.parseUtc().toString() }
        ifNotBlank(r.event_id) { data.eventId = it }
        ifNotBlank(r.vehicle_id) { data.carId = it }
        ifNotBlank(r.service_id) { data.serviceId = it }
        data.scheduledRequestId = r.scheduled_request_id
        // The response's own id, as getLatestRental stores it only after this mapping.
        val rentalId = r.id.takeUnless { it.isNullOrBlank() } ?: data.rentalId
        // Upper-casing lets a status such as "reserved" match "RESERVED".
        val status = r.status!!.toUpperCase()
        // pending pin and command results are consumed by this state update
        val pinEvent = this.pinEvent
        this.pinEvent = null
        val lastCommandResult = this.lastCommandResult
        this.lastCommandResult = null
        // Reserved carries the valid-until time, while Parked and Booked carry the booked time.
        // Any unlisted status gives Unknown after the pending PIN and command have already been
        // cleared.
        return when (status) {
            "RESERVATION_REQUESTED" -> Requested(rentalId, r.vehicle_id)
            "RESERVED" -> Reserved(rentalId, r.service_id, r.vehicle_id,
                    r.valid_until_date_time.parseUtc(), lastCommandResult, pinEvent)
            "BOOKED_PARKED" -> Parked(rentalId, r.service_id, r.vehicle_id,
                    r.booked_date_time.parseUtc(), lastCommandResult, pinEvent)
            "BOOKED_DRIVE" -> Booked(rentalId, r.service_id, r.vehicle_id,
                    r.booked_date_time.parseUtc(), lastCommandResult, pinEvent)
            "CANCELLED" -> Cancelled(rentalId, r.vehicle_id,
                    "reservationTimeout".equals(r.cancellation_reason, true),
                        r.cancellation_reason)
            "ENDED" -> Ended(rentalId, r.vehicle_id, r.service_id)
            else -> Unknown
        }
    }


    /**
     * Fetches pricing for the car, creates the rental on the server and then stores the new rental
     * locally. The flatMap steps run in that order.
     */
    override fun createRental(car: DriveCar): Completable =
            driveModel.getPricingInfo(car)
                    .flatMapSingle {
                        // Stored before the create request. If any later step fails, doOnError
                        // clears the rental again.
                        data.serviceId = it.serviceId.toString()
                        // Pricing is looked up by the car id as a string. A car missing from the
                        // pricing map sends an empty pricingId.
                        val pricingId = it.pricing.vehicles[car.id.toString()]?.pricingId ?: ""
                        rentalService.createRental(hashMapOf("vehicleId" to car.id.toString(),
                                "expand" to "customer",
                                "customerId" to customerService.customerProfile.customerId,
                                "serviceId" to it.serviceId.toString(),
                                "pricingId" to pricingId,
                                "vehicleLatitudeInApp" to car.latitude.toString(),
                                "vehicleLongitudeInApp" to car.longitude.toString(),
                                "locationDisplayName" to car.address,
                                "selectedTime" to driveModel.getLastSelectedTime()))
                    }
                    .flatMapCompletable {
                        Log.d(SLRentalModel::class.java.simpleName, "Rental id is ${it.id}")
                        if(!it.id.isNullOrBlank()) {
                            data.bookingLocation = locationModel.getUserLocation()?.location
                            data.createdTime = System.currentTimeMillis()
                            data.updateValidUntil(it.validUntilDateTime.parseUtc())
                            data.initRental(it.id, it.eventId)
                            // Emits Requested right away, without waiting for a channel message or
                            // a detail fetch.
                            rentalFeed.onNext(Requested(it.id, car.id.toString()))
                            Completable.complete()
                        } else {
                            Completable.error(Exception("create rental had no ID: $it"))
                        }
                    }
                    .doOnError {
                        // Also runs for errors from getPricingInfo and for the blank-id case
                        // above, so every failure path reports the attempt and clears the local
                        // rental.
                        NewRelic.recordBreadcrumb("Failed to reserve " +
                                "${car.id}/${car.plate} for ${customerService.customerProfile.customerId}")
                        NewRelic.recordHandledException(Exception(it))
                        data.clearRental()
                    }

    override fun cancelRental(): Completable {
        val queries  = hashMapOf("cancelled_at" to "api",
                "cancellation_reason" to "technical")
        // The request runs on an io thread and is retried through retryHandler before an error
        // reaches the caller.
        return rentalService.cancelRental(queries, data.rentalId)
                .retryWhen { errors -> errors.retryHandler(5, 2) { e, i ->
                            Log.w(this::class.simpleName ?: "Anonymous", "cancel rental retry $i -> ${e.message}") } }
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    lastCommandResult = null
                    // The lock is subscribed separately from the returned Completable. Its failure
                    // is only logged and does not fail the cancellation. It runs while
                    // data.rentalId is still set, because nothing here clears the rental.
                    remoteControlAction(CarCommand.LOCK).subscribe({ }, { e ->
                        log(e, this::class.simpleName ?: "Anonymous", "post cancel lock")
                    })
                    //setting car unavailable for the next two hours
                    val unavailableTime = System.currentTimeMillis() + 7200000
                    driveModel.makeCarUnavailable(data.carId.toLong(), unavailableTime)
                    data.resetSignalsLeft()
                }
    }

    /**
     * The rental id is read when this method is called. The cancel request runs only if the lock
     * completes, and the signal counter is reset only if both succeed. Any error stops the chain
     * at that step.
     */
    override fun lockAndCancelRental(): Completable {
        val queries  = hashMapOf("cancelled_at" to "api",
                "cancellation_reason" to "technical")
        return remoteControlAction(CarCommand.LOCK)
                .andThen(rentalService.cancelRental(queries, data.rentalId))
                .andThen (
                        CompletableSource {
                            data.resetSignalsLeft()
                            it.onComplete()
                        }
                )
    }

    /**
     * Without an event id no check results can arrive, so callers get an empty stream instead of
     * the shared feed.
     */
    override fun checkFailResults(): Observable<CheckFailResults> =
            if (data.eventId.isNotBlank()) {
                checkFailResultsFeed
            } else {
                Observable.empty()
            }

    override fun remoteControlAction(action: CarCommand): Completable =
            remoteControlAction(data.rentalId, data.eventId, action)

    /**
     * lastCommandResult is cleared when this method is called, not when the returned Completable
     * is subscribed. A later RemoteControlEvent sets the new result.
     */
    private fun remoteControlAction(rentalId: String, event: String, command: CarCommand): Completable =
            if (rentalId.isNotBlank() and event.isNotBlank()) {
                lastCommandResult = null
                unlockService.postCarCommand(rentalId,
                        mapOf("command" to command.toString(),
                                "reservationEventId" to event))
            } else {
                Completable.error(NoSuchPropertyException("status"))
            }

    /**
     * Both ids are needed because the PIN is posted for the rental and tagged with its reservation
     * event.
     */
    override fun sendPin(pin: String):Single<PinResponse> =
            if (data.rentalId.isNotBlank() && data.eventId.isNotBlank()) {
                unlockService.postPin(data.rentalId,
                        mapOf("pin" to pin,
                                "reservationEventId" to data.eventId))
            } else {
                Single.error(NoSuchPropertyException("no active rental"))
            }

    /**
     * signalsLeft is read when this method is called. The counter is decremented only after the
     * signal request completes. At zero, callers get an error without a request being sent.
     */
    override fun sendSignal(signalType: SignalType): Completable =
            if (data.carId.isEmpty()) {
                Completable.error(NoSuchPropertyException("signal"))
            } else {
                if (data.signalsLeft > 0) {
                    signalService.signal(data.carId)
                            .subscribeOn(Schedulers.io())
                            .doOnComplete {
                                data.decrementSignalsLeft()
                            }
                } else {
                    Completable.error(IndexOutOfBoundsException("no signals left"))
                }
            }

    override fun isRentalActive(): Boolean = data.hasRental()

    override val previousRentalId: String get() = data.previousRentalId

    /**
     * Maps only the first active rental. Requested, Reserved and Booked states are kept and their
     * ids stored. Parked, Cancelled, Ended, an empty result list and any request error all give
     * Unknown.
     */
    override  fun getLatestRental(): Single<Rental> =
            rentalService.getActiveRental().map {
                if (it.results.isNotEmpty()) {
                    val rentalResponse = it.results.first()
                    val rentalEvent = rentalEventFromResponse(rentalResponse)
                    when (rentalEvent) {
                        is Requested, is Reserved, is Booked -> {
                            // The other fields are stored only when the response has a non-blank
                            // id, so a rental is never half-initialised without its id.
                            ifNotBlank(rentalResponse.id) {
                                data.rentalId = it
                                ifNotBlank(rentalResponse.service_id) {
                                    data.serviceId = it
                                }
                                ifNotBlank(rentalResponse.vehicle_id) {
                                    data.carId = it
                                }
                                ifNotBlank(rentalResponse.valid_until_date_time) {
                                    data.updateValidUntil(it.parseUtc())
                                }
                                ifNotBlank(rentalResponse.booked_date_time) {
                                    data.bookedTime = it.parseUtc().toString()
                                }
                            }
                            rentalEvent
                        }
                        else -> Unknown
                    }
                } else {
                    Unknown
                }
            }.onErrorReturn {
                Unknown
            }

    override fun getRentalById(rentalId: String): Single<RentalByIdResponse> {
        return rentalService.getRentalById(rentalId)
    }

    /**
     * The doOnComplete hook covers both branches, but only a completed server request resets the
     * check-failure feed. The missing-id error never completes.
     */
    override fun acceptCheckResults(checkResults: List<CheckResult>): Completable =
            if (data.rentalId.isNotBlank() and data.eventId.isNotBlank()) {
                rentalService.acceptChecks(
                        AcceptChecksBody(data.eventId, checkResults.map { it.toString() } ),
                        data.rentalId)
            } else {
                Completable.error(NoSuchPropertyException("no rental id or event"))
            }.doOnComplete {
                            checkFailResultsFeed.onNext(CheckFailResults())
                        }

    override fun clearState() {
        data.clearRental()
    }

    override fun getCancellationReasonList(): Single<List<CancellationReason>> = rentalService.getCancellationReasonsList()

    /**
     * Runs as fire-and-forget, and failures are only logged. It uses previousRentalId because by
     * this point the active rental has usually been cleared. The service is the first id from the
     * cached drive-service list.
     */
    override fun postCancellationReason(reason: List<String>, description: String) {
        getCarServices().flatMapCompletable {
            val queries = mapOf(
                    "canceledAt" to getCurrentTime(),
                    "canceledBy" to customerService.customerId,
                    "reasons" to reason,
                    "description" to description,
                    "service" to it[0],
                    "rentalId" to data.previousRentalId
            )
            rentalService.postCancellationReason(queries, data.previousRentalId)
        }.subscribe({ }, { e ->
            log(e, this::class.simpleName ?: "Anonymous", "postCancellationReason failed")
        })
    }

    /**
     * Looks up the rented car by the rental's vehicle id. Each success also restarts the
     * car-status listener for that car, replacing any earlier one.
     */
    override fun fetchRentedCar(): Single<DriveCar> =
            rentalService.getDetails(data.rentalId)
                    .flatMap {
                        driveModel.getCarById(it.vehicle_id.toLong())
                    }.map {
                        observeCarChannel(it.id.toString())
                        it
                    }

    override fun retryCheckResults(): Completable {
        return if (data.rentalId.isNotBlank() && data.eventId.isNotBlank()) {
            rentalService.retryChecks(
                    mapOf("reservationEventId" to data.eventId),
                    data.rentalId)

        } else {
            Completable.error(NoSuchPropertyException("no rental id or event"))
        }
    }

    /**
     * Listens on the service channel named "SI" plus the service id, for example "SI12" for
     * service "12", and refreshes rental state on each VehicleStatus for this car.
     */
    private fun observeCarChannel(vehicleId: String) {
        if (data.serviceId.isNotBlank()) {
            driveDisposable?.dispose()
            driveDisposable = driveChannel
                    .messages("SI${data.serviceId}")
                    .takeUntil { channelDisposable?.isDisposed ?: true }
                    .filter {
                        it is VehicleStatus
                    }
                    .map {
                        it as VehicleStatus
                    }
                    .filter {
                        it.vehicleId == vehicleId
                    }
                    .subscribe({
                        updateRentalState()
                    }, {
                        e -> log(e, this::class.simpleName ?: "Anonymous", "error services channel event")
                    })
        }
    }


    /**
     * replay(1) with autoConnect runs the service lookup on the first subscription and replays its
     * last result to every later one. This means cached calls do not hit the region model again.
     */
    private fun makeObservable(): Observable<List<String>> =
            serviceRegionModel.getCarServices(ServiceType.Drive)
                    .toObservable()
                    .replay(1)
                    .autoConnect()
                    .map {
                        it.map { it.id }
                    }

    private fun getCarServices(): Single<List<String>> = getDriveServiceIds(true)

    /**
     * With useCache false, a new replaying stream replaces the old one, so the next lookup fetches
     * fresh data.
     */
    private fun getDriveServiceIds(useCache: Boolean): Single<List<String>> {
        if (!useCache) driveServiceObservable = makeObservable()
        return driveServiceObservable.firstOrError()
    }


    /**
     * Skips null, empty and whitespace-only strings.
     */
    private fun ifNotBlank(s: String?, action: (String) -> Unit) {
        if(s != null && !s.isBlank()) action(s)
    }
}

const val VALID_UNTIL_FETCH_COUNT = 20
const val VALID_UNTIL_FETCH_DELAY = 5

const val VEHICLE_ID = "vehicle_id"
const val SERVICE_ID = "service_id"
const val CUSTOMER_ID = "customer_id"
const val CUSTOMER_ID_V1 = "customerId"
const val SERVICE_ID_V1 = "serviceId"
const val VEHICLE_ID_V1 = "vehicleId"
const val PRICING_ID_V1 = "pricingId"
const val EXPAND = "expand"

/**
 * Same key as the cancellation reason query built in cancelRental and lockAndCancelRental.
 */
const val CANCEL_REASON = "cancellation_reason"
const val CANCEL_AT = "cancelled_at"
/**
 * Same text that rentalEventFromResponse compares, ignoring case, to mark a cancellation as a
 * reservation timeout.
 */
const val RESERVATION_EXPIRED = "reservationTimeout"
const val PROMO_CODE = "promocode"

const val VEHICLE_TYPE = "vehicle_type"
