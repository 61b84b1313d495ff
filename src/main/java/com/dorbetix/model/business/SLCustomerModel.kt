/*
 * Implements CustomerModel by combining the remote customer endpoints, the locally stored profile
 * in CustomerProfileService and the trip DAO. Loading a profile fetches the customer, stores the
 * signed agreement version, derives the account state and drive eligibility, starts background
 * card and license checks, caches the profile, then tries to record the registration fee. Receipts
 * and trip history are read from the DAO first, and helper function objects fall back to or
 * refresh from the service. New trips found by checkForNewTrips go out on a replaying subject.
 * Outage banner status merges one API status fetch with refetches triggered by broadcast messages
 * into a single publish subject.
 */
@file:JvmName("SLCustomerModelKt")

package com.dorbetix.model.business

import android.util.Log
import com.github.salomonbrys.kotson.jsonObject
import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.database.daos.CustomerDao
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.DriveHistoryData
import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.RideHistoryData
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.channels.BroadcastChannelMessage
import com.dorbetix.model.services.dorbetix.channels.CustomerChannelMessage
import com.dorbetix.model.services.dorbetix.channels.MessageChannel
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.services.dorbetix.endpoints.APIStatusService
import com.dorbetix.model.services.dorbetix.endpoints.CustomerInfo
import com.dorbetix.model.services.dorbetix.endpoints.CustomerService
import com.dorbetix.model.services.dorbetix.endpoints.DriveReceiptService
import com.dorbetix.model.services.dorbetix.endpoints.DriveService
import com.dorbetix.model.services.dorbetix.endpoints.LicenseInfo
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDetail
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplay
import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import com.dorbetix.model.services.dorbetix.endpoints.RadioStation
import com.dorbetix.model.services.dorbetix.endpoints.RegistrationInfo
import com.dorbetix.model.services.dorbetix.endpoints.RentalHistory
import com.dorbetix.model.services.dorbetix.endpoints.RideService
import com.dorbetix.model.services.dorbetix.endpoints.SavedAddress
import com.dorbetix.model.services.system.AccountState
import com.dorbetix.model.services.system.CustomerProfile
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtc
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.model.util.toFormat
import com.dorbetix.model.util.toLatLng
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Most members read the customer id, phone or token from profileService at the moment they are
 * called, so a profile must already be stored for them to target the right account. The internal
 * services and DAO are exposed to the receipt, history and loader helpers that are handed this
 * instance.
 */
class SLCustomerModel(
        internal val service: CustomerService,
        internal val profileService: CustomerProfileService,
        internal val driveReceiptService: DriveReceiptService,
        internal val tripDao: CustomerDao,
        private val addressModel: AddressModel,
        private val customerChannel: MessageChannel<CustomerChannelMessage>,
        private val broadcastChannel: MessageChannel<BroadcastChannelMessage>,
        private val serviceRegionModel: ServiceRegionModel,
        private val locationModel: LocationModel,
        internal val driveService: DriveService,
        internal val rideService: RideService,
        private val apiStatusService: APIStatusService,
        private val scheduleModel: ScheduleModel
) : CustomerModel {

    /**
     * Replays the latest list of newly found trips to each new subscriber. checkForNewTrips feeds
     * it only with non-empty lists, so subscribers never receive an empty update from it.
     */
    private val newTripHistory = BehaviorSubject.create<List<TripHistoryData>>()
    /**
     * Has no replay, so subscribers only see outage statuses emitted after they subscribe.
     */
    private val outagePublishSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Holds the two outage subscriptions so that getObservableOutageBannerStatus can drop the
     * previous pair before starting new ones.
     */
    private val outageDisposables = CompositeDisposable()

    /**
     * Makes no network call when a profile is already stored. Otherwise it falls through to a full
     * currentCustomerProfile fetch, which also refreshes the cache.
     */
    override fun getCustomerProfile(): Single<CustomerProfile> = if (profileService.hasCustomerProfile())
        Single.just(profileService.customerProfile)
    else currentCustomerProfile()

    override fun emailDriveReceipt(id: String): Completable = service.emailDriveReceipt(id)

    override fun emailRideReceipt(id: String): Completable = service.emailRideReceipt(id)

    /**
     * Returns null rather than fetching when nothing is stored, so callers must handle a missing
     * profile themselves.
     */
    override fun getCachedCustomerProfile(): CustomerProfile? = if (profileService.hasCustomerProfile())
            profileService.customerProfile
        else null

    override fun currentCustomerProfile(): Single<CustomerProfile> =
            service.customer
                    .map {
                        // A response that carries a detail object is treated as a failure, and the
                        // Single errors with that detail's text instead of emitting a profile.
                        if (it.detail != null) {
                            throw IllegalStateException(it.detail?.toString())
                        }
                        // The signed version is stored before updateAccountState marks the member
                        // registered, so the agreement check never sees a registered member
                        // without it.
                        profileService.updateAgreementVersion(it.last_signed_tos_version)
                        updateAccountState(it)
                        // Starts subscriptions that are not tied to this Single, so their results
                        // reach profileService later. They read the previously stored profile,
                        // because the new one is only saved two steps below.
                        getAccountUpdates(it.id, it.is_jumio_verified)
                        val profile = it.toCustomerProfile()
                        profileService.updateCustomerProfile(profile)
                        profile
                    }
                    .map {
                        // Blocks on the registration fee request on whatever thread the customer
                        // response arrives on. Any failure is only logged, and the profile is
                        // still emitted unchanged.
                        try {
                            val registrationFee = getRegistrationFee()
                                    .blockingGet()
                            val customerRegistrationData =
                                    registrationFee.customer_registration_data

                            // Once the accepted-fees flag is true this branch is skipped, so a
                            // later response cannot set it back to false. A missing registration
                            // record or a null charged value counts as false.
                            if (!profileService.hasAcceptedFees()) {
                                profileService.updateAcceptedFees(
                                        customerRegistrationData?.registration_fee_charged == true
                                )
                            }
                        } catch (e: Exception) {
                            Log.e(this::class.simpleName ?: "Anonymous", "can't get registration fees: ${e.message}", e)
                        }
                        it
                    }

    /**
     * Reads the stored receipt on the io scheduler. Any error, such as no matching row, is handed
     * to DriveReceiptErrorHandler together with this model and the id.
     */
    override fun getDriveReceipt(id: String): Single<DriveReceipt> =
            tripDao
                    .getDriveReceipt(id)
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(DriveReceiptErrorHandler(this, id))

    /**
     * Same pattern as the drive receipt above: DAO first on io, and any error is passed to
     * RideReceiptFallback with this model and the id.
     */
    override fun getRideReceipt(id: String): Single<RideReceipt> =
            tripDao
                    .getRideReceipt(id)
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(RideReceiptFallback(this, id))

    /**
     * Requests the receipt again each time DriveReceiptRepeater signals and stops at the first
     * receipt that PaidReceiptFilter accepts. lastOrError then emits the last receipt fetched, or
     * an error if none arrived.
     */
    override fun getDriveReceipt(rentalId: Int): Single<Receipt> =
            driveReceiptService
                    .getReceipt(rentalId)
                    .subscribeOn(Schedulers.io())
                    .repeatWhen(DriveReceiptRepeater)
                    .takeUntil(PaidReceiptFilter)
                    .lastOrError()
                    .map {
                        // Times are reformatted for display, and the payment lines are summed into
                        // the four formatted totals of the receipt.
                        val amounts = getPaymentAmounts(it.payment_display)
                        Receipt(
                                formatTime(it.booked_date_time),
                                formatTime(it.end_date_time),
                                it.start_location,
                                it.end_location,
                                amounts)
                    }

    /**
     * Only non-null arguments are put in the request body, and both dates are sent as yyyy-MM-dd.
     * The customer id is read when this method is called, not when the result is subscribed.
     */
    override fun verifyLicense(
            licenseNumber: String?,
            state: String?,
            dob: Date?,
            expiryDate: Date?
    ): Completable = service
            .postDriverLicense(
                    profileService.customerProfile.customerId,
                    mutableMapOf<String, Any>().apply {
                        licenseNumber?.let { put("license_number", licenseNumber) }
                        state?.let { put("license_issued_state", state) }
                        dob?.let { put("date_of_birth", dob.toFormat("yyyy-MM-dd")) }
                        expiryDate?.let { put("license_expiry_date", expiryDate.toFormat("yyyy-MM-dd")) }
                        // Sent on every call, whichever fields were supplied.
                        put("is_license_verified", true)
                    })
                    .subscribeOn(Schedulers.io())
                    .flatMapCompletable {
                        // isError marks a failure that produced no HTTP response. That error is
                        // passed through unchanged.
                        if (it.isError) {
                            Completable.error(it.error())
                        } else {
                            val response = it.response()
                            // Only a 2xx response moves the stored account state to
                            // LICENSE_VERIFIED. Any other response becomes an RNException with the
                            // failedUpdateDetail key and the HTTP message, or an empty string when
                            // no response exists.
                            if (response != null && response.isSuccessful) {
                                profileService.updateAccountState(AccountState.LICENSE_VERIFIED)
                                Completable.complete()
                            } else {
                                Completable.error(
                                        RNException(
                                                "general.error.failedUpdateDetail",
                                                response?.message() ?: "",
                                                mapOf()
                                        )
                                )
                            }
                        }
                    }

    /**
     * Names and id come from the stored profile when this is called, so a profile must be stored
     * first.
     */
    override fun sendPin(pin: String): Completable {
        val firstName = profileService.customerProfile.firstName
        val lastName = profileService.customerProfile.lastName
        val customerId = profileService.customerProfile.customerId

        return service
                .sendPin(
                        customerId,
                        mapOf("pin_number" to pin, "first_name" to firstName, "last_name" to lastName))
                .doOnComplete {
                    // Runs only after the server accepts the PIN, so a failed request leaves the
                    // stored state and the pin flag unchanged.
                    profileService.updateAccountState(AccountState.PIN_CREATED)
                    profileService.setPinCreated()
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Posts the preferences, then refetches the customer so the cache and the result hold the
     * server's view of the personalization.
     */
    override fun setPreferences(personalization: Personalization): Maybe<Personalization> {
        val cachedCustomerProfile = getCachedCustomerProfile()
        if (cachedCustomerProfile != null) {
            return service.setPreferences(
                    cachedCustomerProfile.customerId,
                    jsonObject(
                            "do_not_disturb" to personalization.doNotDisturb,
                            "temperature" to personalization.temperature,
                            "radio_station_id" to personalization.radioStation.id))
                    .toSingleDefault(Unit)
                    .flatMap { service.customer }
                    .map {
                        profileService.updateCustomerProfile(it.toCustomerProfile())
                        it.personalization
                    }
                    .toMaybe()
                    .onErrorResumeNext { throwable: Throwable ->
                        throwable.log(this::class.simpleName ?: "Anonymous", "setPreferences")
                        if (profileService.hasCustomerProfile()) {
                            Maybe.just(profileService.customerProfile.personalization)
                        } else {
                            Maybe.empty()
                        }
                    }
        } else {
            // With no stored profile, no request is made and the Maybe completes empty.
            Log.e(this::class.simpleName ?: "Anonymous", "Couldn't get cached customer profile")
            return Maybe.empty()
        }
    }

    /**
     * Uses only the first drive service returned by the region model. Its center location is sent
     * as the end coordinates and its id as the service id.
     */
    override fun getRegistrationFee(): Single<RegistrationInfo> = serviceRegionModel
            .getCarServices(ServiceType.Drive)
            .flatMap {
                it[0].toLatLng()?.let { latLng ->
                    service.getRegistrationFee(
                            profileService.customerProfile.customerId,
                            endLatitude = latLng.latitude.toString(),
                            endLongitude = latLng.longitude.toString(),
                            serviceId = it[0].id)
                }
                        ?: Single.error(Exception("shared service doesn't have a center location"))
            }

    /**
     * The DAO deletes run asynchronously on io and are not awaited, so setLoggedOut runs right
     * away, possibly before the tables are empty.
     */
    override fun clearState() {
        Observable
                .fromCallable {
                    tripDao.deleteAllDrive()
                    tripDao.deleteAllRide()
                }
                .subscribeOn(Schedulers.io())
                .subscribe()
        profileService.setLoggedOut()
    }

    // Splits the payment lines into trip, fee/tax and credit totals
    private fun getPaymentAmounts(payments: List<PaymentDisplay>?): PaymentAmounts {
        val df = DecimalFormat()
        df.maximumFractionDigits = 2
        df.minimumFractionDigits = 2
        var trip = 0.0
        var fees = 0.0
        var credits = 0.0
        payments?.forEach { payment ->
            val display = payment.display ?: return@forEach
            // An amount that is missing or does not parse counts as 0.0 instead of failing the
            // receipt.
            val amount = payment.amount?.replace("$", "")?.toDoubleOrNull() ?: 0.0
            when {
                // The matching is case-sensitive, and fee or tax is checked first. A label
                // containing both Fee and Credits is therefore added to fees.
                display.contains("Fee") || display.contains("Tax") -> fees += amount
                display.contains("Credits") -> credits += amount
                else -> trip += amount
            }
        }
        return PaymentAmounts(df.format(trip), df.format(fees), df.format(credits), df.format(trip + fees + credits))
    }

    /**
     * Both conditions are needed: a valid payment card and a signed agreement version above 0.
     */
    override fun hasRegisteredRide(): Boolean =
            profileService.customerProfile.validPayment && profileService.agreementVersion > 0

    override val accountStatus: AccountState get() = profileService.accountState

    /**
     * Each scheduled ride becomes a ride-type history row dated by its UTC scheduled time. The
     * fare estimate uses the #.00 pattern, so 12.0 becomes "12.00" and 0.5 becomes ".50". Errors
     * from the schedule model are passed through.
     */
    override fun getScheduledRides(): Single<List<TripHistoryData>> = scheduleModel
            .getScheduledRides()
            .map {
                it.map {
                    val scheduled = it.scheduledTime.parseUtcDate()
                    TripHistoryData(
                            tripId = it.id,
                            type = "ride",
                            serverDate = scheduled,
                            displayDate = scheduled.toFormat("EEE MMM d").toUpperCase(),
                            displayTime = scheduled.toFormat("h:mma"),
                            dateGroup = scheduled.toFormat("MMMM yyy"),
                            cost = formatDecimal(it.fareEstimate),
                            scheduleRide = it)
                }
            }

    /**
     * Rows are typed by the rental's service id rather than a fixed string. Unlike scheduled
     * rides, any error yields an empty list.
     */
    override fun getScheduledRentals(): Single<List<TripHistoryData>> = scheduleModel
            .getScheduledRentals()
            .map {
                it.map {
                    val scheduled = it.scheduledStartTime.parseUtcDate()
                    TripHistoryData(
                            tripId = it.id,
                            type = it.serviceId,
                            serverDate = scheduled,
                            displayDate = scheduled.toFormat("EEE MMM d").toUpperCase(),
                            displayTime = scheduled.toFormat("h:mma"),
                            dateGroup = scheduled.toFormat("MMMM yyy"),
                            cost = formatDecimal(it.price.amount),
                            scheduledRental = it)
                }
            }.onErrorReturn { listOf() }

    /**
     * A fresh accumulator is made for each call and handed to MyTripsLoader along with the page of
     * stored drive history.
     */
    override fun getMyTrips(pageSize: Int, page: Int): Single<Pair<Pagination, List<TripHistoryData>>> {
        val allTrips = mutableListOf<TripHistoryData>()
        return getDriveHistory(pageSize, page).flatMap(MyTripsLoader(this, allTrips))
    }

    /**
     * Stores the server's object count and page for later paging.
     */
    override fun loadMoreDriveHistory(
            pageSize: Int,
            page: Int
    ): Single<List<TripHistoryData>> = service
            .getDriveHistory(pageSize, page)
            .map {
                profileService.updateDrivePagination(it.object_count, it.page)
                // Only rentals whose status is "ended" in any case are cached in the DAO. The
                // returned list is built by toTripHistoryData from the whole response, not from
                // this filtered list.
                val driveHistory = it.results.filter { it.status.toLowerCase() == "ended" }
                val rentals = driveHistory.map { it.toDriveHistoryData() }
                val driveData = it.toTripHistoryData()
                tripDao.addAllDrive(rentals)
                driveData
            }

    override fun loadNewTripHistory() = newTripHistory

    /**
     * Combines the card list, the Home and Work saved addresses and a freshly fetched profile. A
     * failure in any one of them fails the whole result.
     */
    override fun getAccountProfile(): Single<AccountProfile> = Single.zip(
            service.getCCList(profileService.customerId),
            addressModel.getAddressListForProfile(arrayOf(AddressType.Home.toString(), AddressType.Work.toString())).toSingle(),
            currentCustomerProfile(),
            AccountProfileBuilder)

    /**
     * Uses the phone number held by profileService.
     */
    override fun resetPassword(): Completable = resetPassword(phone = profileService.phone)

    override fun resetPassword(phone: String): Completable = service
            .resetPassword(mapOf("phone_number" to phone))

    override fun resendPin(): Completable = service
            .resendPin(profileService.customerProfile.customerId)

    /**
     * A blank customer id yields an empty stream with no channel subscription.
     */
    override fun observeCustomerEvents(): Observable<CustomerChannelMessage> {
        val customerId = profileService.customerProfile.customerId
        if (customerId.isBlank()) return Observable.empty()

        // Registers for push notifications only when a token is stored. Messages are read from the
        // customer's own CS-prefixed channel either way.
        if (profileService.fcmToken.isNotBlank()) {
            customerChannel.listenToNotifications(profileService.fcmToken)
        }
        return customerChannel.messages("CS${customerId}")
    }

    /**
     * Looks up the market closest to the given point. For each of drive and ride, it takes the
     * first service that is enabled and not exclusive.
     */
    override fun observeBroadcasts(latLng: LatLng): Observable<BroadcastChannelMessage> =
            serviceRegionModel
                    .getClosestMarket(latLng)
                    .flatMapObservable {
                        val driveService = it
                                .services
                                .firstOrNull {
                                    !it.exclusive &&
                                            it.enabled &&
                                            it.type == ServiceType.Drive.value
                                }

                        val rideService = it
                                .services
                                .firstOrNull {
                                    !it.exclusive &&
                                            it.enabled &&
                                            it.type == ServiceType.Ride.value
                                }

                        when {
                            // With both services found, messages from both BCSI channels are
                            // merged into one stream. With one found, only its channel is used.
                            // With none, the stream completes empty.
                            driveService != null && rideService != null ->
                                broadcastChannel
                                        .messages("BCSI${driveService.serviceId}")
                                        .mergeWith(broadcastChannel
                                                .messages("BCSI${rideService.serviceId}"))
                            driveService != null ->
                                broadcastChannel
                                        .messages("BCSI${driveService.serviceId}")
                            rideService != null ->
                                broadcastChannel
                                        .messages("BCSI${rideService.serviceId}")
                            else -> {
                                Observable.empty()
                            }
                        }
                    }

    /**
     * Returns the raw card list. Whether an update is needed is left to the caller.
     */
    override fun isPaymentUpdateNeeded(): Single<List<PaymentDetail>> = service
            .getCCList(profileService.customerProfile.customerId)

    /**
     * A blank customer id yields an empty Maybe without a request.
     */
    override fun getLicenseInfo(): Maybe<LicenseInfo> = when {
        profileService.customerProfile.customerId.isBlank() -> Maybe.empty()
        else -> service
                .getCarSharingCustomer(profileService.customerProfile.customerId)
                .flatMapMaybe {
                    // Records whether any license exists before emitting it. No license completes
                    // the Maybe empty.
                    profileService.updateDriverLicense(it.license != null)
                    it.license?.let { Maybe.just(it) } ?: Maybe.empty()
                }
    }

    override fun listenToNotifications() = customerChannel.listenToNotifications(profileService.fcmToken)

    override fun getRadioStations(serviceId: String): Single<List<RadioStation>> = service
            .getRadioStations(serviceId)
            .map { it.results }

    override fun hasSeenRideFtue(): Boolean = profileService.hasSeenRideFtue()

    override fun hasSeenUARideFtue(): Boolean = profileService.hasSeenUARideFtue()

    override fun hasSeenDriveFtue(): Boolean = profileService.hasSeenDriveFtue()

    override fun hasSeenUADriveFtue(): Boolean = profileService.hasSeenUADriveFtue()

    /**
     * True only when the stored drive count is exactly zero.
     */
    override fun isFirstPaidDrive(): Boolean = profileService.customerProfile.numberOfDrives == 0

    override fun getReferrer(): Single<String> = service
            .getReferrer(profileService.customerId)
            .map { it.referredBy }

    /**
     * Fetches one page of drive history from the service. New rentals and new rides are then found
     * in parallel and combined by TripListMerger.
     */
    internal fun checkForNewTrips(pageSize: Int, page: Int) {
        getDriveHistoryFromService(pageSize, page)
                .flatMap {
                    Observable.zip(
                            checkForNewRentals(it).toObservable(),
                            checkForNewRides().toObservable(),
                            TripListMerger)
                            .single(listOf())
                }
                .subscribe(
                        {
                            // Empty results are not published, so subscribers only hear about real
                            // new trips. The subscription is not kept, and errors are only logged.
                            if (it.isNotEmpty()) {
                                newTripHistory.onNext(it)
                            }
                        },
                        {
                            it.log(this::class.simpleName ?: "Anonymous", "checkForNewTrips")
                        })
    }

    /**
     * Finds which service rows are not yet in the DAO, assuming they form the front of the list.
     * For example, 10 rows with 7 already stored give latestIndex 3, so the first 3 are saved and
     * returned. If all 10 are stored, an empty list is returned.
     */
    private fun checkForNewRentals(drive: List<DriveHistoryData>): Single<List<TripHistoryData>> {
        var newTrips = listOf<TripHistoryData>()
        return tripDao
                .getMatchingDrive(*drive.map { it.tripId }.toTypedArray())
                .subscribeOn(Schedulers.io())
                .map {
                    val latestIndex = drive.size - it.size
                    if (latestIndex != 0) {
                        val latestTrips = drive.subList(0, latestIndex)
                        tripDao.addAllDrive(latestTrips)
                        newTrips = latestTrips.map { TripHistoryData(it) }
                    }
                    newTrips
                }
    }

    /**
     * Fetches the full ride history from the service and passes it to RideMatchFunction with this
     * model.
     */
    private fun checkForNewRides(): Single<List<TripHistoryData>> =
            getRideHistoryFromService()
                    .flatMap(RideMatchFunction(this))

    /**
     * Starts from every stored drive, read on io, and lets DriveHistoryPageLoader decide what to
     * return for the requested page.
     */
    private fun getDriveHistory(
            pageSize: Int,
            page: Int
    ): Single<Pair<Pagination, List<DriveHistoryData>>> = tripDao
            .getAllDrive()
            .subscribeOn(Schedulers.io())
            .flatMap(DriveHistoryPageLoader(this, pageSize, page))

    /**
     * ServiceDriveHistoryMapper turns the raw page response into history rows.
     */
    private fun getDriveHistoryFromService(pageSize: Int, page: Int): Single<List<DriveHistoryData>> =
            service
                    .getDriveHistory(pageSize, page)
                    .map(ServiceDriveHistoryMapper)

    private fun getRideHistoryFromService(): Single<List<RideHistoryData>> =
            service
                    .getRideHistory()
                    .map(ServiceRideHistoryMapper)

    /**
     * Reads every stored ride on io and passes them to RideHistoryLoader with this model.
     */
    internal fun getRideHistory(): Single<List<RideHistoryData>> = tripDao
            .getAllRide()
            .subscribeOn(Schedulers.io())
            .flatMap(RideHistoryLoader(this))

    /**
     * Tries parseUtcDate first and then parseUtc for timestamps in the other format. The output
     * pattern is month, day, year, then hour and minute with AM or PM, in the default locale. A
     * null input, or one neither parser accepts, gives an empty string.
     */
    private fun formatTime(time: String?): String {
        time?.let {
            val outputFormat = SimpleDateFormat("MMM d, yyyy, h:mma", Locale.getDefault())
            try {
                return outputFormat.format(it.parseUtcDate())
            } catch (e: Exception) {
                Log.e(this::class.simpleName ?: "Anonymous", "Couldn't parse date")
            }

            try {
                return outputFormat.format(it.parseUtc())
            } catch (e: Exception) {
                Log.e(this::class.simpleName ?: "Anonymous", "Couldn't parse date no millis")
            }
            return ""
        } ?: return ""
    }

    /**
     * The first matching case wins, so the order sets priority. For example, a blocked customer
     * who can reserve a car is BLOCKED, and a customer with a PIN but no signed agreement is
     * PIN_CREATED even if their license is verified.
     */
    private fun updateAccountState(customer: CustomerInfo) {
        profileService.updateAccountState(
                when {
                    customer.blocked -> AccountState.BLOCKED
                    customer.can_reserve_car -> AccountState.DRIVE_READY
                    customer.last_signed_tos_version != 0 -> AccountState.TOS_ACCEPTED
                    customer.pin_number?.isNotBlank() == true -> AccountState.PIN_CREATED
                    customer.jumio_in_progress == true || customer.is_jumio_verified -> AccountState.LICENSE_VERIFIED
                    customer.has_valid_payment_card -> AccountState.TOKEN_UPDATED
                    customer.phone_number_verified -> AccountState.PHONE_VALIDATED
                    else -> AccountState.AUTHENTICATED
                })

        // True only when a scan has finished (in-progress is false) without verification. A null
        // in-progress value does not count.
        val scanWithoutSuccess = customer.jumio_in_progress == false && !customer.is_jumio_verified

        val driveEligibilityStatus = when {
            // A null in-progress value means no scan at all, and it is checked first. Such a
            // customer is NOT_SCANNED even if they can reserve a car.
            customer.jumio_in_progress == null -> DriveEligibilityStatus.NOT_SCANNED
            customer.jumio_in_progress == true -> DriveEligibilityStatus.IN_PROGRESS
            // A verified scan counts as VERIFIED only while the customer cannot yet reserve. Once
            // they can reserve, the next case gives DRIVE_READY.
            customer.jumio_in_progress == false && customer.is_jumio_verified && !customer.can_reserve_car -> DriveEligibilityStatus.VERIFIED
            customer.can_reserve_car -> DriveEligibilityStatus.DRIVE_READY
            scanWithoutSuccess -> DriveEligibilityStatus.FAILED
            else -> DriveEligibilityStatus.UNKNOWN
        }

        // The eligibility status is always stored with true as the second argument.
        profileService.updateProductRegistrations(driveEligibilityStatus, true)
    }

    // Utilities
    private fun formatDecimal(value: Double) = DecimalFormat("#.00").format(value)

    private fun getAccountUpdates(customerId: String, isJumioVerified: Boolean) {
        // Both checks read the previously stored profile, because currentCustomerProfile saves the
        // new one only after calling here. Each check is an independent subscription that is not
        // kept.
        if (hasRegisteredRide() || profileService.customerProfile.canReserve) {
            service.getCCList(customerId)
                    .filter(CardListNotEmptyPredicate)
                    .subscribe(
                            { it ->
                                if (it.filter { it.is_valid && it.in_use }.isEmpty()) {
                                    // Flags the payment item as expired when the non-empty card
                                    // list has no card that is both valid and in use.
                                    profileService.setAccountItemExpired("update_payment", true)
                                }
                            },
                            { it.log(this::class.simpleName ?: "Anonymous") })
        }

        // The license check runs only for customers who cannot reserve yet but have a verified
        // scan.
        if (!profileService.customerProfile.canReserve && isJumioVerified) {
            service.getCarSharingCustomer(customerId)
                    .subscribe(
                            {
                                profileService.updateDriverLicense(it.license != null)
                                it.license?.let {
                                    // Unverified licenses are not checked for expiry.
                                    if (it.is_license_verified != true)
                                        return@subscribe

                                    val expirationDate =
                                            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it.license_expiry_date)
                                    val now = Date()

                                    // The expiry date is parsed as midnight at the start of that
                                    // day in the default time zone, so the license counts as
                                    // expired from the start of its expiry day.
                                    if (now.after(expirationDate)) {
                                        profileService.setAccountItemExpired("update_license", true)
                                    }
                                }
                            },
                            { it.log(this::class.simpleName ?: "Anonymous") })
        }
    }

    override fun createSavedAddress(
            savedAddress: SavedAddress,
            addressType: AddressType
    ): Single<SavedAddress> {
        val profile = getCachedCustomerProfile()
        val customerId = profile?.customerId
        // Without a stored profile, Single.never is returned. It neither emits nor errors, so
        // subscribers wait until they dispose.
        return if (profile != null && customerId != null) {
            service.createSavedAddress(customerId, makeSavedAddressBody(customerId, addressType, savedAddress))
        } else {
            Single.never()
        }
    }

    override fun updateSavedAddress(
            savedAddress: SavedAddress,
            addressType: AddressType
    ): Single<SavedAddress> {
        val profile = getCachedCustomerProfile()
        val customerId = profile?.customerId
        return if (profile != null && customerId != null) {
            // The lowercased type name is used as the address key in the request.
            service.updateSavedAddress(customerId, addressType.name.toLowerCase(), makeSavedAddressBody(customerId, addressType, savedAddress))
        } else {
            Single.never()
        }
    }

    override fun getSavedAddress(addressType: AddressType): Single<SavedAddress> {
        val profile = getCachedCustomerProfile()
        val customerId = profile?.customerId
        return if (profile != null && customerId != null) {
            // Same no-profile rule as createSavedAddress: with nothing stored, the Single never
            // completes.
            service.getSavedAddress(customerId, addressType.name.toLowerCase())
        } else {
            Single.never()
        }
    }

    /**
     * The counter lives in profileService, and each call reads and advances it.
     */
    override fun getAndIncrementMaxStarRatingCount(): Int {
        return profileService.getAndIncrementMaxStarRatingCount()
    }

    override fun hasReviewedApp(): Boolean {
        return profileService.hasReviewedApp()
    }

    override fun setHasReviewedApp() {
        profileService.setHasReviewedApp()
    }

    override fun isNewVersion(currentVersion: Int): Boolean {
        return profileService.isNewVersion(currentVersion)
    }

    override fun isReviewPromptWithinWindow(): Boolean {
        return profileService.isPromptWithinWindow()
    }

    /**
     * The address type's lowercased name becomes the name field, and a missing second line is sent
     * as an empty string.
     */
    private fun makeSavedAddressBody(
            customerId: String,
            addressType: AddressType,
            savedAddress: SavedAddress
    ): Map<String, String> = mapOf("customerId" to customerId,
            "name" to addressType.name.toLowerCase(),
            "line1" to savedAddress.line1,
            "line2" to (savedAddress.line2 ?: ""),
            "city" to savedAddress.city,
            "state" to savedAddress.state,
            "postalCode" to savedAddress.postalCode)

    override fun getLatestNotification(): Single<BroadcastChannelMessage> {
        // BroadcastMessageMapper turns the latest marketing message into the same message type
        // used by the broadcast channels.
        return service.getLatestMarketingMessage().map(BroadcastMessageMapper)
    }

    override fun hasFingerprintAuthPermission(): Boolean = profileService.getFingerprintUserPermission()
    /**
     * Only a rating of exactly 5 outside the prompt window counts, and each such call advances the
     * counter. For example, without a prior review, counts of 1 or 5 and above return true, while
     * 2 to 4 return true only if isNewVersion(1) does.
     */
    override fun meetsReviewCriteria(rating: Int?): Boolean {
        if (rating != null && rating == 5 && !isReviewPromptWithinWindow()) {
            val maxStarRatingCount = getAndIncrementMaxStarRatingCount()
            if (!hasReviewedApp() && maxStarRatingCount == 1) return true
            if (!hasReviewedApp() && maxStarRatingCount >= 5) return true
            if (isNewVersion(1)) return true
        }
        return false
    }
    /**
     * Each call replaces the two subscriptions started by the previous call. The subject does not
     * replay, so a status emitted before the caller subscribes is lost.
     */
    override fun getObservableOutageBannerStatus(): Observable<Boolean> {
        outageDisposables.clear()
        // Publishes the current outage status once, using map only for its side effect on the
        // subject.
        outageDisposables.add(getOutageStatusObservable()
                .map { outagePublishSubject.onNext(it) }
                .subscribe())

        // Listens to broadcasts at the default location. Each message that passes
        // OutageMessageFilter triggers a fresh status fetch, which is then published.
        outageDisposables.add(observeBroadcasts(locationModel.getDefaultLocation().toLatLng())
                .filter(OutageMessageFilter)
                .flatMap { getOutageStatusObservable() }
                .map { outagePublishSubject.onNext(it) }
                .subscribe())

        return outagePublishSubject
    }
    /**
     * Errors become false, so a failed status request hides the banner and does not end the outer
     * broadcast chain.
     */
    internal fun getOutageStatusObservable() : Observable<Boolean> {
        return apiStatusService.getOutageNetwork()
                .map(OutageStatusMapper)
                .onErrorReturn { false }
    }

    // History Data
    inner class DriveHistoryAndCar(
            val rentalHistoryResponse: RentalHistory,
            val driveCar: DriveCar) {
        /**
         * Requires non-null booked time, end time, and start and end locations, and at least one
         * payment. Otherwise it throws. Only the first payment supplies the details, total and
         * card.
         */
        fun toDriveReceipt() = DriveReceipt(
                id = rentalHistoryResponse.id,
                startTime = rentalHistoryResponse.booked_date_time!!,
                endTime = rentalHistoryResponse.end_date_time!!,
                startLocation = rentalHistoryResponse.start_location!!,
                endLocation = rentalHistoryResponse.end_location!!,
                carImage = driveCar.image ?: "",
                carModel = driveCar.make,
                carPlate = driveCar.plate,
                paymentDetails = rentalHistoryResponse.payments[0].paymentDisplay,
                total = rentalHistoryResponse.payments[0].getTotal(),
                cc = rentalHistoryResponse.payments[0].cc)

        /**
         * Stored with type "drive", and the end time is kept both raw and parsed. Cost is the
         * first payment's total in the #.00 pattern, so 7.5 becomes "7.50".
         */
        fun toDriveHistoryData() = DriveHistoryData(
                tripId = rentalHistoryResponse.id,
                type = "drive",
                server_date = rentalHistoryResponse.end_date_time!!,
                utcDate = rentalHistoryResponse.end_date_time.parseUtcDate(),
                cost = formatDecimal(rentalHistoryResponse.payments[0].getTotal()))
    }
}

const val DRIVE_SERVICE = "drive"

const val RIDE_SERVICE = "ride"

const val REVIEW_COUNT_FLAG = 5

const val MAX_STARS_VALUE = 5

/**
 * The same pattern is written out as a literal for the license dates in verifyLicense and
 * getAccountUpdates.
 */
const val UTC_SIMPLE_DATE = "yyyy-MM-dd"
