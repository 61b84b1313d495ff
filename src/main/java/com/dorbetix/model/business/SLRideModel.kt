/*
 * Tracks a customer's ride through Rx streams built on the backend ride service, the route details
 * held by locationModel and the ride service ids from serviceRegionModel. The trip id lives both
 * in the tripId field and in the datastore. setTrip writes both and clearTrip empties both.
 * getTrip follows the shared currentTrip poll only while tripId is non-empty, and otherwise can
 * recover an id from trip history. Route details go from addressModel into locationModel at
 * construction and come back into localRouteDetails through routeDetailsObservable, which
 * createTrip and the routeDetails getter read. Most backend calls first resolve a ride service id,
 * either freshly fetched or taken from the replayed cache.
 */
package com.dorbetix.model.business

import android.annotation.SuppressLint
import android.location.Location
import android.text.format.DateFormat
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.github.salomonbrys.kotson.jsonArray
import com.github.salomonbrys.kotson.jsonObject
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.ActiveTrip
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.services.dorbetix.endpoints.DriverCar
import com.dorbetix.model.services.dorbetix.endpoints.Market
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import com.dorbetix.model.services.dorbetix.endpoints.RideService
import com.dorbetix.model.services.dorbetix.endpoints.TripResponse
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.RideDatastore
import com.dorbetix.model.util.getCurrentTime
import com.dorbetix.model.util.log
import com.dorbetix.model.util.toLocation
import com.dorbetix.model.util.Optional
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar
import java.util.NoSuchElementException
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Implements RideModel; members marked internal are visible within the module, including to the
 * helper function objects that receive this instance, such as CreateTripFunction and
 * GetEtaFunction.
 */
class SLRideModel(
        customerProfile: CustomerProfileService,
        rideService: RideService,
        internal val locationModel: LocationModel,
        rideDatastore: RideDatastore,
        addressModel: AddressModel,
        internal val serviceRegionModel: ServiceRegionModel,
        private val analyticsModel: AnalyticsModel,
        private val driveModel: DriveModel,
        serviceTimeModel: ServiceTimeModel,
        internal val authModel: AuthModel,
        internal val androidModel: AndroidModel
) : RideModel {

    /**
     * Constructor parameters kept under shorter names: customer, service, address and timeModel
     * are internal, while data stays private to this class.
     */
    internal val customer = customerProfile
    internal val service = rideService
    private val data = rideDatastore
    internal val address = addressModel
    internal val timeModel = serviceTimeModel

    /**
     * Starts as Optional.None, so a new subscriber gets a value at once and the firstOrError in
     * getEtaFareLocation never waits on it; no line in this class calls onNext on it.
     */
    internal val eta: BehaviorSubject<Optional<Int>> = BehaviorSubject.createDefault(Optional.None)
    /**
     * Also starts as Optional.None; observeFareEstimate does not return this subject but computes
     * fares from route changes instead.
     */
    internal val fareEstimate: BehaviorSubject<Optional<Int>> = BehaviorSubject.createDefault(Optional.None)

    // Keeps localRouteDetails in sync with new routeDetails (src/dst) updates
    private val routeDetailsObservable: Observable<RouteDetails> = locationModel.observeRouteDetails().doAfterNext {
        // doAfterNext runs only while something subscribes to observeRouteDetails(), so
        // localRouteDetails follows locationModel only during such a subscription, and it updates
        // after the downstream has seen the item.
        localRouteDetails = it
    }

    /**
     * The value createTrip and the routeDetails getter read before any route update has passed
     * through routeDetailsObservable.
     */
    private var localRouteDetails = RouteDetails()

    /**
     * Starts from the datastore's id; an empty string means no trip, and cancelTrip, createTrip
     * and getTrip all branch on that emptiness.
     */
    internal var tripId: String = data.tripId

    /**
     * Only stored by setPanelState and returned by panelState(); nothing else in the class reads
     * it.
     */
    private var panelState = PanelState.UNKNOWN

    enum class PanelState {
        UNKNOWN,
        OPEN,
        CLOSED
    }

    /**
     * eta and fare are nullable because getEtaFareLocation unwraps the Optional values with
     * valueOrNull before handing them to analytics.
     */
    data class EtaFareCar(
            val eta: Int?,
            val fare: Int?,
            val driveCar: DriveCar,
            val tripId: String
    )

    /**
     * Bundles the per-location ETA with the route that triggered it and the closest market, as the
     * single input RideEtaResolver receives in observeEtaInfo.
     */
    data class EtaAndRouteDetails(
            val eta: Optional<Int>,
            val routeDetails: RouteDetails,
            val market: Market
    )

    /**
     * Pushes every route emitted by addressModel into locationModel, so the route streams start
     * from addressModel's route details rather than only from later user input.
     */
    init {
        address.getRouteDetails().subscribe { locationModel.setRouteDetails(it) }
    }

    /**
     * A var because getRideServiceIds(false) replaces it with a fresh replayed fetch, and every
     * later cached read then uses that newer one.
     */
    private var rideServiceObservable = makeObservable()

    /**
     * Samples the location every 3 seconds, builds the query map for it and fetches drivers
     * through GetDriversFunction. repeatWhen maps a completion of the source into an exception, so
     * subscribers receive an error rather than a quiet completion. share() lets drivers and
     * getClosestRide use one upstream and one poll.
     */
    private val driverObservable = locationModel.observeCurrentLocation()
            .sample(3, TimeUnit.SECONDS)
            .flatMapSingle { driversQuery(it) }
            .flatMapSingle(GetDriversFunction(this))
            .repeatWhen { it.map { throw Exception("The observable stream of getDrivers has ended") } }
            .share()

    /**
     *Returns the first ride service id for the current market, always refetching the service ids
     **/
    internal fun getCarServices(): Single<String> = getRideServiceIds(false)
            .map { it[0] }

    /**
     * Reads whatever replayed observable is current without refetching, unlike getCarServices.
     */
    override fun getRideServiceIds() = rideServiceObservable.firstOrError()


    /**
     *Contains observable of RideIds for current market, where the subscriber can decide if they want consistency or use the cache
     **/
    private fun getRideServiceIds(cache: Boolean) =
            if (!cache) {
                // Because the field is replaced, callers that later use the cache also see this
                // new fetch instead of the old one.
                rideServiceObservable = makeObservable()
                rideServiceObservable.firstOrError()
            } else {
                rideServiceObservable.firstOrError()
            }

    // Builds the replayed rideServiceIds observable for the current market
    private fun makeObservable() =
            serviceRegionModel.getCarServices(ServiceType.Ride)
                    .toObservable()
                    .replay(1)
                    .autoConnect()
                    .map(ServiceIdListMapper)

    /**
     * Repeatedly fetches the trip state and maps it to a [Trip], clearing the stored trip once it has ended
     */
    @VisibleForTesting
    fun observeTrip() = Observable.defer(TripFetchCallable(this))
            .map { tripResponse ->
                val tripState: Trip
                // Missing response fields fall back to the defaults on Trip, so each state below
                // is built from non-null driver, service id, payment and vehicle id.
                val pickup = tripResponse.startLocation?.toLatLng()
                val destination = tripResponse.endLocation?.toLatLng()
                val driver = tripResponse.driver ?: Trip.driver
                // Keeps only the text before the first space, so a name "first second" becomes
                // "first"; the driver object is changed in place.
                driver.name = driver.name.split(" ").first()
                val serviceId = tripResponse.serviceId ?: Trip.rideServiceId
                val payment = tripResponse.payment ?: Trip.payment
                val vehicleId = tripResponse.vehicleId ?: Trip.vehicleId

                // Refreshed on every poll, whatever the state turns out to be.
                analyticsModel.cache.update("trip_vehicle_id", vehicleId)

                // Lowercasing lets "MATCHED" hit the "matched" branch; a null status matches no
                // string and falls to else, which clears the trip.
                tripState = when (tripResponse.status?.toLowerCase()) {
                    "matched" -> {
                        Trip.Matched(id = tripResponse.id,
                                driver = driver,
                                eta = tripResponse.pickupEta,
                                vehicleId = vehicleId,
                                destination = destination,
                                pickupLocation = pickup,
                                destinationEta = tripResponse.destinationEta
                        )
                    }
                    "driver_arrived" -> {
                        Trip.Arrived(id = tripResponse.id,
                                driver = driver,
                                arrived = tripResponse.arrivedAtDateTime,
                                timeLimit = tripResponse.noShowTimeLimit,
                                vehicleId = vehicleId,
                                pickupLocation = pickup,
                                destination = destination,
                                eta = tripResponse.destinationEta
                        )
                    }
                    "picked_up" -> {
                        Trip.Riding(id = tripResponse.id,
                                driver = driver,
                                vehicleId = vehicleId,
                                destination = destination,
                                eta = tripResponse.destinationEta
                        )
                    }
                    "dropped_off" -> {
                        // The ride is over, so the id and route details are cleared, yet the
                        // Finished state still carries the fare from payment for display.
                        clearTrip()
                        Trip.Finished(id = tripResponse.id,
                                driver = driver,
                                serviceId = serviceId,
                                destination = destination,
                                fare = payment.totalToDisplay
                        )
                    }
                    "cancelled" -> {
                        // Passing false keeps the route in locationModel and addressModel, while
                        // the trip id itself is cleared.
                        clearTrip(false)
                        Trip.None()
                    }
                    "no_show" -> {
                        clearTrip()
                        Trip.NoShow()
                    }
                    "new" -> Trip.New(tripResponse.id)
                    else -> {
                        // Any status not listed, including null, ends the trip just as a drop-off
                        // does.
                        clearTrip()
                        Trip.None()
                    }
                }
                // Written after the when, so analytics holds the state that is about to be
                // emitted.
                analyticsModel.cache.update("trip", tripState)
                tripState
            }
            .onErrorReturn {
                // onErrorReturn emits None and completes, and repeatWhen then resubscribes after 5
                // seconds, so a failed fetch shows as one None and polling continues. The stored
                // trip id is not cleared here. replay(1) with refCount hands late subscribers the
                // latest state and stops polling once nobody subscribes.
                Trip.None()
            }
            .repeatWhen { it.delay(5, TimeUnit.SECONDS) }
            .replay(1)
            .refCount()

    /**
     * The one poll of the current trip that all its followers share: each of them sees the trip
     * end before its id is cleared, where a poll of their own would find no trip any more.
     */
    private val currentTrip = observeTrip()

    /**
     * Waits on the shared poll for the first Matched state, then gathers ETA, fare and car for
     * analytics. doOnError only logs, so the returned Completable still fails, and toCompletable
     * drops the gathered values.
     */
    override fun logRideRequest() = currentTrip
            .filter { it is Trip.Matched }
            .firstOrError()
            .flatMap { getEtaFareLocation((it as Trip.Matched).vehicleId, it.id) }
            .doOnSuccess { (eta, fare, drive, tripId) ->
                analyticsModel.onRideRequested(
                        eta,
                        fare,
                        drive,
                        tripId
                )
            }
            .doOnError { Log.d(this.javaClass.simpleName, "Unable to log RideMatch") }
            .toCompletable()

    /**
     * The eta single resolves at once from the subject, while the fare single waits for a route
     * emission and its fare request. A vehicleId that is not numeric makes toLong throw here,
     * which fails the flatMap in logRideRequest.
     */
    private fun getEtaFareLocation(vehicleId: String, tripId: String): Single<EtaFareCar> {
        val etaSingle = observeEta().firstOrError()
        val fareSingle = observeFareEstimate().firstOrError()
        val driveCarSingle = driveModel.getCarById(vehicleId.toLong()).toObservable().firstOrError()
        return Single.zip(etaSingle, fareSingle, driveCarSingle,
                Function3<Optional<Int>, Optional<Int>, DriveCar, EtaFareCar> { eta, fare, driveCar ->
                    EtaFareCar(eta.valueOrNull, fare.valueOrNull, driveCar, tripId)
                })
    }

    /**
     * With a known id it cancels through CancelTripFunction using a freshly fetched service id.
     */
    override fun cancelTrip(): Completable {
        Log.d("TRIP", "Cancelling trip")
        return if (tripId.isNotEmpty()) {
            getCarServices().flatMapCompletable(CancelTripFunction(this))
        } else {
            // Without an id, the first history entry's id is taken, stored in the field only and
            // not in the datastore, and cancelTrip recurses once into the branch above. An empty
            // history or a null id gives NoSuchElementException.
            service.getTripHistory().flatMapCompletable {
                val id = it.firstOrNull()?.id?.toString()
                if (!id.isNullOrEmpty()) {
                    tripId = id
                    cancelTrip()
                } else {
                    Completable.error(NoSuchElementException())
                }
            }.doOnError {
                Log.d("TRIP", "Unable to fetch trip to cancel it")
            }
        }
    }

    /**
     * Clears only the datastore; the tripId field keeps its value, so getTrip can still follow the
     * poll while inTrip already reports false.
     */
    override fun clearState() {
        data.clearTripId()
    }

    /**
     * Used both by the trip poll on end states and by refreshTripState; clearRouteDetails decides
     * whether the route is reset too.
     */
    internal fun clearTrip(clearRouteDetails: Boolean = true) {
        Log.d("TRIP", "Cancelled trip - $tripId")
        tripId = ""
        data.clearTripId()
        analyticsModel.cache.update("trip", Trip.None())
        if (clearRouteDetails) {
            // Deletes the route kept by addressModel, and the following reset also reaches
            // localRouteDetails through routeDetailsObservable when it has a subscriber.
            address.deleteRouteDetails()
            locationModel.setRouteDetails(
                    RouteDetails()) // locationModel keeps in memory srcAddress and dstAddress
        }
    }

    /**
     * Returns complete without any request while an id is known, so repeated calls create at most
     * one trip.
     */
    override fun createTrip(): Completable {
        if (tripId.isNotEmpty()) {
            Log.d("TRIP", "Tried to create trip, $tripId found")
            return Completable.complete()
        }

        // Destructures the cached route into pickup and destination; both must be present, or the
        // returned Completable fails with NoSuchElementException.
        val (src, dst) = localRouteDetails
        return if (src != null && dst != null) {
            Log.d("TRIP", "Creating trip ${src.latLng()} to ${dst.latLng()}")
            getCarServices()
                    .flatMapCompletable(CreateTripFunction(this, src, dst))
        } else {
            Log.w("TRIP", "Tried to create a trip that didn't have src and dst")
            Completable.error { NoSuchElementException("Route details is not filled in") }
        }
    }

    /**
     * Formats the current instant in a UTC calendar with the given pattern; refreshTripState uses
     * it as the arrival time when history gives none.
     */
    internal fun currentTime(): String {
        val cal = Calendar.getInstance()
        cal.timeZone = TimeZone.getTimeZone("UTC")
        return DateFormat.format("yyyy-MM-dd'T'HH:mm:ssZ", cal).toString()
    }

    /**
     * Builds the query for one sampled location, e.g. latitude 40.0 gives "40.0"; distance is a
     * fixed value. getCarServices refetches the service ids, so every 3-second sample also fetches
     * them again.
     */
    private fun driversQuery(location: Location): Single<Map<String, String>> =
            getCarServices().map {
                mapOf(
                        "service" to it

                        , "latitude" to location.latitude.toString()
                        , "longitude" to location.longitude.toString()
                        , "distance" to "5"
                )
            }

    /**
     * Applies ClosestRideFunction to each driver list of the shared stream and returns the first
     * item it yields.
     */
    override fun getClosestRide(lat: Double, lng: Double): Maybe<RideCar> =
            driverObservable.flatMapMaybe(ClosestRideFunction(lat, lng)).firstElement()

    /**
     * A null carId gives an empty Maybe without a request, and a failed request also ends as empty
     * rather than an error.
     */
    override fun getDriverCar(carId: String?): Maybe<DriverCar> = carId?.let {
        service.getDriverCar(it).toMaybe().onErrorComplete()
    } ?: Maybe.empty()


    // Only emits drivers once the location is ready
    override val drivers: Observable<List<RideCar>> get() =
            if (locationModel.isLocationReady()) driverObservable else Observable.empty()

    /**
     * An explicit location is used as is; with none, the last known location is used only once
     * location is ready, otherwise None is returned at once without a request.
     */
    override fun getEta(location: Location?, broadcast: Boolean): Single<Optional<Int>> {
        val lastLocation = when {
            location == null && locationModel.isLocationReady() -> {
                locationModel.getLastLocation()
            }
            location != null -> Single.just(location)
            else -> {
                return Single.just(Optional.None)
            }
        }
        // Uses the cached service ids, and any failure in the lookup or the ETA request becomes
        // Optional.None instead of an error.
        return getRideServiceIds(true)
                .flatMap(GetEtaFunction(this, lastLocation, broadcast))
                .onErrorReturn { Optional.None }
    }

    /**
     * Refetches the service ids on every call and does not catch errors; observeFareEstimate is
     * the caller that turns them into None.
     */
    override fun getFareEstimate(routeDetails: RouteDetails, broadcast: Boolean): Single<Optional<Int>> =
            getCarServices()
                    .flatMap(FareEstimateRequest(this, routeDetails, broadcast))

    override fun getRideSummary(id: String): Single<RideReceipt> =
            getCarServices()
                    .flatMap(RideSummaryRequest(this, id))

    /**
     * The setter only forwards to locationModel, so the getter shows the new value only after it
     * has passed through routeDetailsObservable.
     */
    override var routeDetails: RouteDetails
        get() {
            return localRouteDetails
        }
        set(routeDetails) {
            locationModel.setRouteDetails(routeDetails)
        }

    /**
     * Reads the datastore rather than the field, so it disagrees with tripId after clearState or
     * after cancelTrip's history path, which set them differently.
     */
    override fun inTrip(): Boolean {
        return data.tripId.isNotEmpty()
    }

    /**
     * Without a customer profile nothing is emitted; with a known id the shared poll is followed,
     * and otherwise trip history is read only when fetchHistory is true.
     */
    override fun getTrip(fetchHistory: Boolean): Observable<Trip> =
            if (customer.hasCustomerProfile()) {
                if (tripId.isNotEmpty()) {
                    currentTrip
                } else {
                    if (fetchHistory) {
                        refreshTripState()
                    } else {
                        Observable.empty()
                    }
                }
            } else {
                Observable.empty()
            }

    /**
     * Rebuilds the state from the first history entry with placeholder driver and vehicle data,
     * since history gives only state and id.
     */
    private fun refreshTripState(): Observable<Trip> =
            service.getTripHistory()
                    .flatMapObservable { response ->
                        val (status, id) = response.firstOrNull()?.let {
                            // An empty history gives an empty state and id, which falls to
                            // Trip.None below and so emits nothing.
                            it.state to it.id.toString()
                        } ?: ("" to "")

                        val activeTrip = when (status) {
                            "matched" -> Trip.Matched(
                                    id = id,
                                    eta = null,
                                    destination = null,
                                    pickupLocation = null,
                                    driver = Trip.driver,
                                    vehicleId = Trip.vehicleId,
                                    destinationEta = null
                            )
                            "driver_arrived" -> Trip.Arrived(
                                    id = id,
                                    arrived = currentTime(),
                                    pickupLocation = null,
                                    vehicleId = Trip.vehicleId,
                                    driver = Trip.driver,
                                    destination = null,
                                    timeLimit = 300,
                                    eta = null
                            )
                            "picked_up" -> Trip.Riding(
                                    id = id,
                                    driver = Trip.driver,
                                    vehicleId = Trip.vehicleId,
                                    destination = null,
                                    eta = null
                            )
                            "new" -> Trip.New(id = id)
                            else -> Trip.None()
                        }
                        // Active states store the id and switch to the shared poll for full
                        // details; New stores the id but emits just the placeholder once.
                        when (activeTrip) {
                            is Trip.None -> Observable.empty<Trip>()
                            is Trip.Matched -> {
                                setTrip(activeTrip.id)
                                currentTrip
                            }
                            is Trip.Arrived -> {
                                setTrip(activeTrip.id)
                                currentTrip
                            }
                            is Trip.Riding -> {
                                setTrip(activeTrip.id)
                                currentTrip
                            }
                            is Trip.New -> {
                                setTrip(activeTrip.id)
                                Observable.just<Trip>(activeTrip)
                            }
                            else -> {
                                clearTrip()
                                Observable.just<Trip>(activeTrip)
                            }
                        }
                    }
                    .onErrorReturn {
                        // A failed history request emits a single None and leaves any stored id as
                        // it is.
                        Trip.None()
                    }

    /**
     * Keeps cancelled trips that have no reasons yet, sorted by request time from earliest to
     * latest; a failed request logs and yields an empty list.
     */
    @VisibleForTesting
    fun getCancelledTrips(): Single<List<ActiveTrip>> =
            service.getTripHistory()
                    .map { activeTrips ->
                        activeTrips
                                .asSequence()
                                .filterNotNull()
                                .filter {
                                    it.state == "cancelled" && it.reasons.isNullOrEmpty()
                                }
                                .sortedBy { it.tripRequestedTime }
                                .toList()
                    }
                    .onErrorReturn {
                        log(it, this.javaClass.simpleName, "Error retrieving trip history")
                        emptyList()
                    }

    /**
     * Returns the subject itself, so each subscriber first receives its latest value.
     */
    override fun observeEta(): Observable<Optional<Int>> = eta

    /**
     * distinctUntilChanged skips repeats of equal route details. Each change drops the fare
     * request of the route before it, so only the current route's fare arrives. broadcast is
     * false, so the fareEstimate subject is not fed here.
     */
    override fun observeFareEstimate(): Observable<Optional<Int>> = locationModel.observeRouteDetails()
            .distinctUntilChanged()
            .switchMap { details ->
                getFareEstimate(details, false).toObservable().onErrorReturn { Optional.None }
            }

    override fun observeRouteDetails(): Observable<RouteDetails> = routeDetailsObservable

    /**
     * true favorites, false unfavorites, and null sends nothing and completes at once.
     */
    override fun favoriteDriver(trip: Trip.Finished, favorite: Boolean?): Completable {
        return when (favorite) {
            true -> service.favoriteDriver(trip.driver.id.toString())
            false -> service.unfavoriteDriver(trip.driver.id.toString())
            null -> Completable.complete()
        }
    }

    /**
     * Sends nothing when both scores are null; otherwise a null score goes into the JSON as is.
     * toInt on the service or trip id throws at call time on non-numeric ids, before any
     * Completable is returned.
     */
    override fun rateDriver(trip: Trip.Finished, driverRating: Int?, serviceRating: Int?, comments: String): Completable = if (driverRating == null && serviceRating == null) {
        Completable.complete()
    } else {
        service.rateTrip(
                jsonObject(
                        "serviceId" to trip.serviceId.toInt(),
                        "driverId" to trip.driver.id,
                        "tripId" to trip.id.toInt(),
                        "comment" to comments,
                        "reasons" to jsonArray(),
                        "driverScore" to driverRating,
                        "serviceScore" to serviceRating
                )
        )
    }

    /**
     * Takes the first trip emitted by getTrip; states without a driver ask for driver id 0, and an
     * empty getTrip makes firstOrError fail with NoSuchElementException.
     */
    override val driverRating: Single<Double> get() {
        return getTrip().firstOrError()
                .flatMap { trip ->
                    val driverId = when (trip) {
                        is Trip.Matched -> trip.driver.id
                        is Trip.Arrived -> trip.driver.id
                        is Trip.Riding -> trip.driver.id
                        is Trip.Finished -> trip.driver.id
                        else -> 0
                    }
                    service.getDriverRating(driverId).map { it.driverScore }
                }
    }

    override fun setPanelState(panelState: PanelState) {
        this.panelState = panelState
    }

    override fun panelState() = panelState

    /**
     * Ticks at once and then every 30 seconds, and every route change from locationModel is merged
     * in, so the ETA is refetched on both. The per-location getEta result is carried along with the
     * route and the closest market, and RideEtaResolver turns the three into the result.
     */
    override fun observeEtaInfo(): Observable<EtaInfo> = Observable.interval(0, 30, TimeUnit.SECONDS)
            .map { locationModel.getRouteDetails() }
            .mergeWith(locationModel.observeRouteDetails())
            .flatMap({ (src, _) ->
                val location = src?.latLng()?.toLocation()
                // A null source location lets getEta fall back to the last known location; the
                // combiner then pairs each ETA result with the route that triggered it.
                getEta(location).toObservable()
            }, { routeDetails: RouteDetails, eta: Optional<Int> -> routeDetails to eta })
            .flatMap({ (routeDetails, _) ->
                if (routeDetails.src == null) {
                    // Logged only; the null source is then handled by the flatMap that follows.
                    Log.d(this.javaClass.simpleName, "Unable to get current location src: ${routeDetails.src}")
                }
                // A missing location yields null, which errors the stream and triggers the retry below
                routeDetails.src?.latLng()?.let { serviceRegionModel.getClosestMarket(it).toObservable() }
            }, { (routeDetails, eta): Pair<RouteDetails, Optional<Int>>, market: Market ->
                EtaAndRouteDetails(eta, routeDetails, market)
            })
            .flatMapSingle(RideEtaResolver(this))
            .share()
            .retryWhen { it.delay(5, TimeUnit.SECONDS) }
            .onErrorReturn {
                log(it, this.javaClass.simpleName, "getEta failed")
                EtaInfo(0, EtaType.EtaError)
            }


    /**
     * Writes the field and the datastore together, so getTrip and inTrip agree right after this
     * call.
     */
    internal fun setTrip(tripId: String) {
        Log.d("TRIP", "Set trip - $tripId")
        this.tripId = tripId
        data.tripId = tripId
    }

    /**
     * Subscribes on its own and returns nothing; the outcome is only logged. cancelledTripId is a
     * var so the success log shows the id that was chosen.
     */
    @SuppressLint("CheckResult")
    override fun postCancellationReason(reason: List<String>, description: String) {
        var cancelledTripId = ""
        // With no stored previous trip id, the trip comes from history: the earliest cancelled
        // trip that has no reasons yet.
        if (data.getPreviousTripId().isEmpty()) {
            Single.zip(
                    getCancelledTrips(),
                    getRideServiceIds(true),
                    BiFunction<List<ActiveTrip>, List<String>, Pair<List<ActiveTrip>, List<String>>> { activeTrips, segmentIds ->
                        activeTrips to segmentIds
                    }
            )
                    .flatMapCompletable { (activeTrips, segmentIds) ->
                        if (activeTrips.isEmpty()) {
                            Log.d(this.javaClass.simpleName, "Unable to get trips from history")
                            return@flatMapCompletable Completable.complete()
                        }
                        // Index 0 is the earliest by request time, because getCancelledTrips sorts
                        // in ascending order.
                        cancelledTripId = activeTrips[0].id.toString()
                        postCancellation(
                                segmentIds, reason, description, cancelledTripId
                        )
                    }
                    .subscribe({
                        Log.d(this.javaClass.simpleName, "tripId: $cancelledTripId cancelled")
                    }, {
                        log(it, this.javaClass.simpleName, "postCancellationReason failed")
                    })

        } else {
            // A stored previous trip id is used directly, and trip history is not read.
            cancelledTripId = data.getPreviousTripId()
            getRideServiceIds(true)
                    .flatMapCompletable { segmentIds ->
                        postCancellation(segmentIds, reason, description, cancelledTripId)
                    }
                    .subscribe({
                        Log.d(this.javaClass.simpleName, "tripId: $cancelledTripId cancelled")
                    }, {
                        log(it, this.javaClass.simpleName, "postCancellationReason failed")
                    })
        }
    }

    /**
     * An empty service id list sends nothing and completes; otherwise the first service id goes
     * into the body with the reasons, the description, the customer id and the current time.
     */
    private fun postCancellation(segmentIds: List<String>, reason: List<String>,
                                 description: String, cancelledTripId: String): Completable {
        return when {
            segmentIds.isEmpty() -> {
                return Completable.complete()
            }
            else -> {
                val cancellationReason = mapOf("canceledAt" to getCurrentTime(),
                        "canceledBy" to customer.customerId,
                        "service" to segmentIds[0],
                        "reasons" to reason,
                        "description" to description)
                service.postRideCancellationReason(cancelledTripId,
                        cancellationReason)
            }
        }
    }

    /**
     * Each present location becomes an Address with id 0 whose name is the part before the first
     * ", ", so "A, B, C" gives the name "A"; a missing location leaves that side of the route
     * null.
     */
    internal fun tripResponseToRouteDetails(tripResponse: TripResponse): RouteDetails {
        val pickup =
                tripResponse.startLocation?.let { tripLocation ->
                    Address(id = 0L,
                            name = tripLocation.shortDisplayAddress.split(", ").firstOrNull(),
                            address = tripLocation.shortDisplayAddress,
                            lat = tripLocation.lat,
                            lng = tripLocation.lng,
                            type = AddressType.Pickup.toString())

                }

        val destination =
                tripResponse.endLocation?.let { tripLocation ->
                    Address(id = 0L,
                            name = tripLocation.shortDisplayAddress.split(", ").firstOrNull(),
                            address = tripLocation.shortDisplayAddress,
                            lat = tripLocation.lat,
                            lng = tripLocation.lng,
                            type = AddressType.Destination.toString())
                }

        return RouteDetails(pickup, destination)
    }

    /**
     * Passes the service call straight through, with no caching and no error handling.
     */
    override fun getCancellationReasonList(): Single<List<CancellationReason>> =
            service.getCancellationReasonsList()
}
