/*
 * Keeps the drive-car data: it polls the car list around the map center, stores it through
 * DriveDao, and falls back to the stored rows when a request fails. The selected car lives in a
 * BehaviorSubject and its id is saved to shared preferences. Fare and ETA streams combine that car
 * with LocationModel's route details and ask the Google directions service for durations. Pricing,
 * price caps and car types come from the drive and rental services when a customer profile exists,
 * and otherwise from the built-in defaults at the bottom of the file. fetchCars reads mapCenter on
 * every subscription, so updateMapCenter decides the area of the next poll.
 */
package com.dorbetix.model.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.typeToken
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.maps.android.SphericalUtil
import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.R
import com.dorbetix.model.business.analytics.StartupAnalyticsModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.DriveCarAlt
import com.dorbetix.model.database.daos.DriveDao
import com.dorbetix.model.services.google.clients.GoogleClient
import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.DriveService
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PriceCap
import com.dorbetix.model.services.dorbetix.endpoints.Pricing
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.services.dorbetix.endpoints.RentalService
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.formatUtc
import com.dorbetix.model.util.log
import com.dorbetix.model.util.optional
import com.dorbetix.model.util.toLocation
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import com.dorbetix.model.BuildConfig
import com.dorbetix.model.database.daos.makeCarFromResponse
import com.dorbetix.model.services.dorbetix.endpoints.DriveCarResponse
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItemsItem
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

/**
 * Property initializers and the init block run in declaration order, so a stream declared here is
 * built only after everything it reads above it.
 */
class SLDriveModel(
        driveDao: DriveDao,
        driveService: DriveService,
        googleClient: GoogleClient,
        rentalDatastore: RentalDatastore,
        internal val locationModel: LocationModel,
        serviceRegionModel: ServiceRegionModel,
        private val startupAnalyticsModel: StartupAnalyticsModel,
        customerService: CustomerProfileService,
        internal val rentalService: RentalService,
        fileModel: FileModel,
        context: Context
) : DriveModel {

    internal val dao: DriveDao = driveDao
    internal val service: DriveService = driveService
    private val google: GoogleClient = googleClient
    private val rentalData: RentalDatastore = rentalDatastore
    private val sharedServicesModel: ServiceRegionModel = serviceRegionModel
    internal val customerProfile: CustomerProfileService = customerService

    /**
     * Epoch milliseconds of the last car list the shared poll emitted. It stays 0 until the first
     * list, so getLastSelectedTime formats 0 until then.
     */
    private var lastSelectedTime: Long = 0
    /**
     * Starts at coordinates 0,0 and is replaced only by updateMapCenter. Each poll in fetchCars
     * reads whatever value is current at that moment.
     */
    private var mapCenter: Location = Location("")

    /**
     * Starts as None. Being a BehaviorSubject, it hands each new subscriber the latest selection,
     * which fareEstimate, getEta and etaInfo depend on.
     */
    internal val selectedCar: BehaviorSubject<Optional<DriveCar>> = BehaviorSubject.createDefault(Optional.None)

    /**
     * The file name and key used here match the PREF_FILE and SELECTED_CAR_ID constants at the
     * bottom of the file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("drive_profile", Context.MODE_PRIVATE)

    /**
     * Re-emits whenever the selection or the route changes, and switchMap drops an estimate still
     * in flight when a newer pair arrives.
     */
    private val fareEstimate: Observable<Optional<Int>> = Observable
        .combineLatest(
                selectedCar,
                locationModel.observeRouteDetails(),
                BiFunction<Optional<DriveCar>, RouteDetails, CarRouteDetails> { car, routeDetails ->
                    CarRouteDetails(car, routeDetails)
                }
        )
        .switchMap { (car, routeDetails) ->
            val selected = car.valueOrNull
            val destination = routeDetails.dst
            if (selected != null && destination != null) {
                // The car's rate is passed as the per-minute rate, and the estimate is for driving
                // from the car to the destination. A destination without a LatLng yields None.
                destination.latLng()?.let { getFareEstimate(selected.rate, selected.latLng, it).toObservable() } ?: Observable.just<Optional<Int>>(Optional.None)
            } else {
                Observable.just<Optional<Int>>(Optional.None)
            }
        }

    override var activeFilters = ActiveFilters()

    /**
     * On any error the request is retried three seconds later, without limit. firstElement takes
     * the first successful list and ends the stream.
     */
    private val filterGroupsRequest = service.getFilterGroups()
        .toObservable()
        .retryWhen { errors -> errors.delay(3, TimeUnit.SECONDS) }
        .firstElement()

    // Cached filter groups, falling back to the bundled defaults
    override var filterGroups: List<FilterGroup> =
            typeToken<List<FilterGroup>>().let { fileModel.openFile<List<FilterGroup>>(it.toString(), it) }
                    ?:
                    fileModel.openRaw<List<FilterGroup>>(R.raw.default_filters, typeToken<List<FilterGroup>>())
        /**
         * Starts from the file saved by the init block's last success. When no such file exists,
         * it uses the bundled default_filters resource.
         */
        private set

    /**
     * This block must come after filterGroupsRequest and filterGroups, because it subscribes to
     * the request and writes the property.
     */
    init {
        filterGroupsRequest.subscribe(
                {
                    val type = typeToken<List<FilterGroup>>()
                    // Saved under the type token's string, the same name the filterGroups
                    // initializer opens on the next start.
                    fileModel.saveFile(type.toString(), it)
                    filterGroups = it
                },
                { log(it, this::class.simpleName ?: "Anonymous", "Couldn't get filter groups") }
        )
    }

    /**
     * Each poll runs fetchCars again three seconds after the previous one completes. share lets
     * every subscriber use one polling loop, which starts with the first subscriber and stops when
     * the last one leaves.
     */
    private val getCars = fetchCars()
        .toObservable()
        .repeatWhen { completions -> completions.delay(3, TimeUnit.SECONDS) }
        .doAfterNext { lastSelectedTime = System.currentTimeMillis() }
        .share()

    /**
     * Holds one live stream per car id. observeCar adds an entry, and doFinally removes it once
     * the stream ends or loses its last subscriber.
     */
    private val carObservables: MutableMap<Long, Observable<DriveCar>> = mutableMapOf()

    /**
     * defer postpones building getEta's chain until subscription. combineLatest then pairs each
     * walking ETA with the latest route details.
     */
    private val etaInfo = Observable.combineLatest(
            Observable.defer { getEta() },
            locationModel.observeRouteDetails(),
            BiFunction<Optional<Int>, RouteDetails, EtaAndRouteDetails> { eta, routeDetails ->
                EtaAndRouteDetails(eta, routeDetails)
            }
    )
    .flatMap { (eta, routeDetails) ->
        val etaVal: Int? = eta.valueOrNull
        val endLatLng: LatLng? = routeDetails.dst?.latLng()
        // Read from the subject's current value rather than from the combined pair, so the car is
        // the one selected when the route or ETA changes.
        val carLatLng: LatLng? = selectedCar.value?.valueOrNull?.latLng

        when {
            etaVal != null && endLatLng != null && carLatLng != null -> {
                // Total ETA is the walking minutes plus the car-to-destination path time divided
                // by 60 and rounded up. For example, walking 4 and a path time of 61 give 4 + (61
                // + 59) / 60 = 6. If the path request fails, the walking ETA alone is emitted.
                locationModel
                    .getDestinationPathData(carLatLng.latitude, carLatLng.longitude, endLatLng.latitude, endLatLng.longitude, TravelMode.DRIVING)
                    .toObservable()
                    .map { pathData -> EtaInfo(etaVal + (pathData.time + 59) / 60, EtaType.EtaAndRoute) }
                    .onErrorReturn { EtaInfo(etaVal, EtaType.EtaOnly) }
            }
            // With an ETA but no destination or car position, only the walking ETA is reported.
            etaVal != null -> Observable.just(EtaInfo(etaVal, EtaType.EtaOnly))
            // A selected car with no ETA means the walking request gave nothing, so the case is
            // reported as an error with 0 minutes.
            carLatLng != null -> Observable.just(EtaInfo(0, EtaType.EtaError))
            else -> Observable.just(EtaInfo(0, EtaType.EtaNoSelectedCar))
        }
    }
    .share()
    .onErrorReturn { EtaInfo(0, EtaType.EtaError) }

    /**
     * Emits at most one stored list first and then each polled list, in that order even if a poll
     * finishes first. Any error ends the stream with an empty list.
     */
    override fun getCars(): Observable<List<DriveCar>> {
        return Observable
                .concatEager(
                        listOf(
                                getStoredCars().toObservable().take(1),
                                getCars
                        )
                )
                .onErrorReturn { listOf() }
    }

    override fun getLastSelectedTime(): String = formatUtc(lastSelectedTime)

    override fun selectedCar(): Observable<Optional<DriveCar>> = selectedCar

    /**
     * Persists first and then emits. Passing null clears both the saved id and the selection.
     */
    override fun setSelectedCar(car: DriveCar?) {
        persistSelectedCar(car)
        selectedCar.onNext(car.optional())
    }

    /**
     * defer reads mapCenter at each subscription, so every repeat of the poll uses the current
     * center. The nearby Drive services are attached to cars whose response names none.
     */
    override fun fetchCars(): Single<List<DriveCar>> = Single
        .defer { service.getCars(mapCenter.latitude, mapCenter.longitude) }
        .flatMap { response ->
            sharedServicesModel
                .getClosestCarServices(ServiceType.Drive, mapCenter)
                .map { services -> response.map { it.toDriveCar(services) } }
        }
        .doOnSuccess {
            // The rented car's row is always kept, so it survives a refresh that no longer lists
            // it. The rows are swapped in one transaction: a car looked up in between was missed.
            val rentalId = rentalData.carId

            dao.replaceAll(rentalId, it)

            // An empty result still replaces the stored rows, but the analytics callback fires
            // only when cars arrived.
            if (it.isNotEmpty()) {

                startupAnalyticsModel.onCarDataLoaded(this, locationModel)
            }
        }
        .observeOn(Schedulers.io())
        .onErrorResumeNext { _: Throwable ->
            dao.getAll().toSingle(listOf())
        }

    /**
     * Attaches each stored car's DriveCarAlt by id through an id-to-alt map, so a car without an
     * alt row gets null.
     */
    private fun getStoredCars(): Maybe<List<DriveCar>> = dao
        .getAll()
        .subscribeOn(Schedulers.io())
        .map { cars ->
            val carAlts = dao.getAllCarAltSync().fold(mutableMapOf<Long, DriveCarAlt>()) { map, carAlt -> map[carAlt.id] = carAlt; map }

            cars.forEach { it.alt = carAlts[it.id] }

            cars
        }

    override fun getClosestCar(
            lat: Double,
            lng: Double
    ): Maybe<DriveCar> = dao
        .getAll()
        .flatMap {
            // The alt is looked up per car on the calling thread; cars whose alt is ghosted or
            // whose type is in activeFilters are dropped.
            it
                // ignore ghosted cars and filtered-out car types
                .filter { car ->
                    val alt = dao.getCarAltSync(car.id)
                    (alt == null || !alt.ghosted())
                            && !activeFilters.filters.contains(car.type)

                }
                .run {
                    if (isEmpty()) {
                        Maybe.empty<DriveCar>()
                    } else {
                        // Picks the available car nearest to (lat, lng); a list with no available
                        // car yields empty. The chosen car is returned only within
                        // maxWalkingDistance: 2000 m times milesPerMeter is about 1.24 miles and
                        // passes, while 2100 m is about 1.30 miles and gives empty.
                        firstOrNull { it.available }
                                ?.let { defaultCar ->
                                    filter { it.available }.minBy { car ->
                                        SphericalUtil.computeDistanceBetween(
                                                LatLng(lat, lng), car.latLng
                                        )
                                    }
                                    ?: defaultCar
                                }
                                ?.also { it.alt = dao.getCarAltSync(it.id) }
                                ?.let { car ->
                                    if ((SphericalUtil.computeDistanceBetween(
                                                    car.latLng,
                                                    LatLng(lat, lng)
                                            ) * milesPerMeter) < maxWalkingDistance) {
                                        Maybe.just(car)
                                    } else {
                                        Maybe.empty<DriveCar>()
                                    }
                                }
                                ?: Maybe.empty<DriveCar>()
                    }
                }
        }
        .subscribeOn(Schedulers.io())

    /**
     * A car id missing from the store, or any lookup error, reads as unavailable.
     */
    override fun isCarAvailable(carId: Long): Single<Boolean> = dao
        .getCarWithId(carId)
        .subscribeOn(Schedulers.io())
        .map { it.available }
        .onErrorReturn { false }

    /**
     * Tries the stored row first, with its alt attached. On any error it fetches the details from
     * the service, and that car carries no alt.
     */
    override fun getCarById(carId: Long): Single<DriveCar> = dao
        .getCarWithId(carId)
        .subscribeOn(Schedulers.io())
        .map {
            it.alt = dao.getCarAltSync(it.id)
            it
        }
        .onErrorResumeNext { _: Throwable ->
            service.getCarDetails(carId.toString()).map { it.toDriveCar() }
        }

    /**
     * Repeated calls with the same id share one stream while it lives. replay(1) gives late
     * subscribers the latest car, and the first emission comes three seconds after subscription.
     */
    override fun observeCar(carId: Long): Observable<DriveCar> {
        if (!carObservables.containsKey(carId)) {
            carObservables[carId] = Observable
                .interval(3, TimeUnit.SECONDS)
                .doFinally { carObservables.remove(carId) }
                .flatMap {
                    service.getCarDetails(carId.toString()).toObservable()
                }
                .map { details -> details.toDriveCar().also { it.alt = dao.getCarAltSync(it.id) } }
                .onErrorReturn {
                    // A failed request is logged and replaced by the stored row for that id.
                    // onErrorReturn then ends this stream, so doFinally drops the map entry and
                    // the next call starts a new one.
                    log(it, this::class.simpleName ?: "Anonymous", "GET car details failed")
                    dao.getCarSync(carId)
                }
                .replay(1)
                .refCount()
        }
        // getValue cannot fail here, because the entry was checked or added just above.
        return carObservables.getValue(carId)
    }

    /**
     * Asks for the driving duration from src to dst and turns it into a price with
     * calculateEstimate.
     */
    override fun getFareEstimate(
            fare: Double,
            src: LatLng,
            dst: LatLng
    ): Single<Optional<Int>> = google.directionsService()
            .getDistanceDuration(
                origin = "${src.latitude},${src.longitude}",
                dest = "${dst.latitude},${dst.longitude}",
                mode = TravelMode.DRIVING.mode)
            .map {
                // A non-OK status is logged and reported to NewRelic but still passed on. An empty
                // routes or legs list then throws in the next map, and onErrorReturn turns that
                // into None.
                if (it.status != "OK") {
                    val message = "Direction Service Non-OK status ${it.status}"
                    Log.w(this::class.simpleName ?: "Anonymous", message)
                    NewRelic.recordHandledException(IllegalStateException(message))
                }
                it
            }
            .map {
                // A missing or non-positive duration gives None. Otherwise, for example, 125 s at
                // rate 0.5 gives ceil(125/60) = 3 minutes, plus 2 makes 5, times 0.5 is 2.5,
                // rounded up to 3, plus 1 makes 4.
                it.routes
                        .first()
                        .legs
                        .first()
                        .duration
                        ?.value
                        .takeIf { (it ?: 0) > 0 }
                        ?.let { calculateEstimate(it, fare).optional() }
                        ?: Optional.None
            }
            .onErrorReturn { Optional.None }


    internal data class CarRouteDetails(val car: Optional<DriveCar>, val routeDetails: RouteDetails)

    internal data class EtaAndRouteDetails(val eta: Optional<Int>, val routeDetails: RouteDetails)

    /**
     * Fare estimate from a trip duration in seconds and a per-minute rate
     */
    @VisibleForTesting
    fun calculateEstimate(
            duration: Int,
            rate: Double
    ) = Math.ceil((Math.ceil((duration / 60f).toDouble()).toFloat() + 2) * rate).toInt() + 1

    /**
     * If the car has an alt row, its availableAt is updated. Otherwise a new alt row is added with
     * that time.
     */
    override fun makeCarUnavailable(carId: Long, until: Long) {
        dao.getCarAltSync(carId)?.let {
            dao.updateCarAlt(it.copy(availableAt = until))
        } ?: dao.addCarAlt(DriveCarAlt(carId, until))
    }

    /**
     * For each selection, reads the last location and asks for the walking time to the car,
     * rounded up to whole minutes: 61 s gives (61 + 59) / 60 = 2. No selection gives None.
     */
    private fun getEta(): Observable<Optional<Int>> = selectedCar
        .flatMap { car ->
            locationModel.getLastLocation()
                    .toObservable()
                    .map { location -> car to location }
        }
        .flatMap { (car, location) ->
            car.valueOrNull?.let { selected ->
                google.directionsService()
                        .getDistanceDuration(
                            origin = "${location.latitude},${location.longitude}",
                            dest = "${selected.latitude},${selected.longitude}",
                            mode = TravelMode.WALKING.mode)
                        .map { it.routes.first().legs.first().duration?.value?.let { seconds -> (seconds + 59) / 60 }.optional() }
                        .toObservable()
            } ?: Observable.just<Optional<Int>>(Optional.None)
        }
        .onErrorReturn {
            // Any error is logged and turned into None, which also ends the ETA stream.
            log(it, this::class.simpleName ?: "Anonymous", "getEta car and location")
            Optional.None
        }

    override fun observeEtaInfo(): Observable<EtaInfo> = etaInfo

    override fun observeFareEstimate(): Observable<Optional<Int>> = fareEstimate

    /**
     * -1 marks a missing saved id. A failed lookup, or no saved id at all, clears the selection.
     */
    override fun restoreSelectedCar() {
        prefs.getLong("selected_car_id", -1L).takeIf { it != -1L }?.let {
            getCarById(it).subscribe(
                ::setSelectedCar
            ) { setSelectedCar(null) }
        } ?: setSelectedCar(null)
    }

    override fun updateMapCenter(center: LatLng) {
        // Only latitude and longitude are copied; the next poll in fetchCars picks up this new
        // center.
        mapCenter = Location("").apply {
            latitude = center.latitude
            longitude = center.longitude
        }
    }

    private fun persistSelectedCar(car: DriveCar?) {
        prefs.edit().apply {
            // The edit is applied asynchronously. A null car removes the key instead of storing an
            // id.
            car?.let { putLong("selected_car_id", it.id) } ?: remove("selected_car_id")
        }.apply()
    }

    // Logic around car type caching
    private fun makeCarTypesObservable(): Observable<List<CarType>> = service
            .getCarTypes()
            .toObservable()
            .replay(1)
            .autoConnect()

    /**
     * replay(1).autoConnect makes the first subscriber trigger the request and hands the cached
     * list to later ones.
     */
    private var carTypesObservable = makeCarTypesObservable()

    override fun getCarTypes(cache: Boolean): Single<List<CarType>> = when {
        // Without a customer profile no request is made and the list is empty.
        !customerProfile.hasCustomerProfile() -> Single.just(listOf<CarType>())
        !cache -> {
            // Replacing the field makes this and later cached calls use a fresh request instead of
            // the old result.
            carTypesObservable = makeCarTypesObservable()
            carTypesObservable.firstOrError()
        }
        else -> carTypesObservable.firstOrError()
    }

    // Logic around fetching and modifying payment items
    private fun makeTypePricingObservable() = fetchPricingInfoByType()
        .toObservable()
        .replay(1)
        .autoConnect()

    /**
     * lazy builds the request on the first read that has a customer profile, and replay keeps that
     * result for every later read.
     */
    private val pricingByTypeObservable: Observable<Map<String, List<PaymentItems>>> by lazy { makeTypePricingObservable() }

    private val paymentComparator = PaymentComparator

    /**
     * A getter, so the profile check runs on every read and a profile created later switches to
     * the cached request.
     */
    override val pricingInfoByType: Maybe<Map<String, List<PaymentItems>>> get() = when {
        !customerProfile.hasCustomerProfile() -> Maybe.just(getDefaultPaymentItems())
        else -> pricingByTypeObservable
            .firstElement()
    }

    @SuppressLint("NewApi")
    private fun fetchPricingInfoByType(): Maybe<Map<String, List<PaymentItems>>>
            = when {
        // Services and car types are zipped through PricingByTypesCombiner. flatMap { it }
        // flattens what it returns, an empty map becomes an empty Maybe, and any error emits the
        // default pricing.
        !customerProfile.hasCustomerProfile() -> Maybe.just(getDefaultPaymentItems())
        else -> sharedServicesModel
            .getCarServices(ServiceType.Drive)
            // Pair the available services with the car types to build the pricing per car type
            .zipWith(
                    getCarTypes(),
                    PricingByTypesCombiner(this))
            .flatMap { it }
            .flatMapMaybe {
                if (it.isEmpty()) Maybe.empty<Map<String, List<PaymentItems>>>() else Maybe.just(it)
            }
            .onErrorReturn {
                // The error is logged and the default pricing is emitted instead.
                Log.w(SLDriveModel::class.simpleName ?: "Anonymous","Unable to retrieve pricing", it)
                getDefaultPaymentItems()
            }
        }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun listPaymentItemsForCarType(
            pricingInfoList: List<PricingInfo>,
            carTypeId: String
    ): List<PaymentItems> = pricingInfoList
            .flatMap {
                // From each PricingInfo, takes the entry of vehicleTypes keyed by carTypeId, if
                // any. The collected items are sorted with PaymentComparator.
                it
                        .pricing
                        .vehicleTypes
                        .filter { it.key == carTypeId }
                        .values
            }
            .sortedWith(paymentComparator)

    /**
     * With a profile, asks the rental service for the caps of every Drive service closest to the
     * car and merges the lists.
     */
    override fun getPriceCaps(car: DriveCar): Maybe<List<PriceCap>> = when {
        !customerProfile.hasCustomerProfile() -> Maybe.just(getPriceCapDefaults())
        else -> sharedServicesModel.getClosestCarServices(
                ServiceType.Drive,
                LatLng(car.latitude, car.longitude).toLocation()
        )
                .flatMapMaybe { services ->
                    Maybe.zip(services.map { rentalService.getPriceCaps(it.id.toInt()) }) { merge(it) }
                }
        }

    /**
     * Merge cap lists into one list without duplicate caps
     */
    internal fun merge(lists: Array<Any>) = lists.fold(mutableListOf<PriceCap>()) { list, new ->
        list.apply { addAll(new as List<PriceCap>) }
    }.fold(mutableSetOf<PriceCap>()) { set, cap ->
        set.apply {
            // All lists are joined, then kept in a set where a cap equal to one already kept
            // replaces it only when its price is lower. Otherwise the first one kept stays.
            firstOrNull { it == cap }
                    ?.let {
                        if (cap.price < it.price) {
                            remove(it)
                            add(cap)
                        }
                    }
                    ?: add(cap)
        }
    }.toList()

    /**
     * Uses only the first of the closest services and tags the result with that service's id
     * through PricingInfoServiceIdSetter. With no service, or no profile, the defaults for this
     * car are returned.
     */
    override fun getPricingInfo(car: DriveCar): Maybe<PricingInfo> = when {
        !customerProfile.hasCustomerProfile() -> Maybe.just(getPricingInfoDefaults(car))
        else -> sharedServicesModel.getClosestCarServices(
                ServiceType.Drive,
                LatLng(car.latitude, car.longitude).toLocation()
        )
                .flatMapMaybe { services ->
                    services.firstOrNull()?.let { rentalService.getPricingInfo("customer", customerProfile.customerProfile.customerId, it.id, car.id.toString()).map(PricingInfoServiceIdSetter(it.id)).toMaybe() }
                            ?: Maybe.just(getPricingInfoDefaults(car))
                }
        }

    override fun sendDestinationToCar(): Completable {
        val destination = locationModel.getRouteDetails().dst
        val rentalId = rentalData.rentalId

        return when {
            // Sends only when the route has a destination and a rental id is set, and is retried
            // three seconds apart with take(3) bounding the retries. Otherwise it completes at
            // once without a request.
            destination != null && !rentalId.isBlank() -> rentalService
                .sendDestinationToCar(
                        rentalId,
                        mapOf(
                                "id" to rentalId,
                                "navigation_lat" to destination.lat.toString(),
                                "navigation_lng" to destination.lng.toString(),
                                "navigation_display_name" to destination.toString()
                        )
                )
                .retryWhen { errors -> errors.take(3).delay(3, TimeUnit.SECONDS) }
            else -> Completable.complete()
        }
    }

    override fun rateVehicle(
            serviceId: String,
            rentalId: String,
            vehicleRating: Int?,
            serviceRating: Int?,
            comments: String
    ): Completable {
        Log.d(this::class.simpleName ?: "Anonymous", "ServiceId: $serviceId, RentalId: $rentalId")
        // With neither rating given, nothing is sent.
        return if (vehicleRating == null && serviceRating == null) {
            Completable.complete()
        } else {
            // serviceId and rentalId must parse as Int. toInt throws NumberFormatException here
            // when they do not, at call time rather than through the returned Completable.
            service.rateVehicle(jsonObject(
                    "serviceId" to serviceId.toInt(),
                    "rentalId" to rentalId.toInt(),
                    "comment" to comments,
                    "reasons" to JsonArray(),
                    "rentalScore" to vehicleRating,
                    "serviceScore" to serviceRating
            ))
        }
    }

    /**
     * Defaults used by getPriceCaps when no customer profile exists.
     */
    private fun getPriceCapDefaults(): List<PriceCap> = if ("production" == "integration") {
        listOf(
                PriceCap("31e05a06-9cde-11e8-98d0-529269fb1459", 60, 2000),
                PriceCap("31e05b28-9cde-11e8-98d0-529269fb1459", 180, 5000),
                PriceCap("31e05d62-9cde-11e8-98d0-529269fb1459", 1440, 8000)
        )
    } else {
        listOf(
                PriceCap("f17a88ba-9fe9-11e8-98d0-529269fb1459", 60, 1500),
                PriceCap("f17a8b30-9fe9-11e8-98d0-529269fb1459", 180, 5000),
                PriceCap("f17a8d10-9fe9-11e8-98d0-529269fb1459", 1440, 8000)
        )
    }

    /**
     * Each listed type id gets the default items. The car's own id is added under vehicles only
     * when a car is given.
     */
    internal fun getPricingInfoDefaults(car: DriveCar? = null): PricingInfo {
        val vehicleTypes = mutableMapOf<String, PaymentItems>()
        listOf(2, 3, 4, 8, 9, 10, 13, 14, 15, 16, 20, 21, 26).forEach {
            vehicleTypes[it.toString()] = getPaymentItemDefaults()
        }
        val vehicles = car?.let { mutableMapOf(it.id.toString() to getPaymentItemDefaults()) }
                ?: mutableMapOf<String, PaymentItems>()
        return PricingInfo(Pricing(vehicleTypes, vehicles), 2, 1)
    }

    /**
     * Same type ids as getPricingInfoDefaults, each mapped to a one-item list of the default
     * payment items.
     */
    private fun getDefaultPaymentItems(): Map<String, List<PaymentItems>> {
        val paymentItems = mutableMapOf<String, List<PaymentItems>>()
        listOf(2, 3, 4, 8, 9, 10, 13, 14, 15, 16, 20, 21, 26).forEach {
            paymentItems[it.toString()] = listOf(getPaymentItemDefaults())
        }
        return paymentItems
    }

    companion object {
        /**
         * Converts meters from SphericalUtil into miles for the comparison with
         * maxWalkingDistance.
         */
        private const val milesPerMeter = 0.0006213727366498068
        /**
         * In miles. getClosestCar returns a car only when it is closer than this.
         */
        private const val maxWalkingDistance = 1.25
    }

}

/**
 * Same name as the preferences file SLDriveModel opens.
 */
const val PREF_FILE = "drive_profile"


const val PAYMENT_TYPE_DRIVE = "drive"
const val PAYMENT_TYPE_PARK = "park"

const val DEFAULT_PRICING_UNIT = "min"

/**
 * Read each time paymentItemDefaults is read, so a new value shows up in later defaults.
 */
var DEFAULT_DRIVE_PRICE = BuildConfig.DEFAULT_DRIVE_PRICE
var DEFAULT_PARK_PRICE = BuildConfig.DEFAULT_PARK_PRICE

/**
 * Same key that persistSelectedCar and restoreSelectedCar use as a literal.
 */
const val SELECTED_CAR_ID = "selected_car_id"

/**
 * A getter, so every read builds a new PaymentItems with the current drive and park prices.
 */
val paymentItemDefaults: PaymentItems
    get() = PaymentItems(
            currency = "USD",
            pricing = listOf(
                    PaymentItemsItem(price = DEFAULT_DRIVE_PRICE,
                            unit = DEFAULT_PRICING_UNIT, id = PAYMENT_TYPE_DRIVE),
                    PaymentItemsItem(price = DEFAULT_PARK_PRICE,
                            unit = DEFAULT_PRICING_UNIT, id = PAYMENT_TYPE_PARK)),
            serviceId = "82dc7904ba4fa5bea5fd8298f52ca646",
            ttl = 1
    )

/**
 * The payment items in the form [paymentItemDefaults] lists them: the defaults carry their pricing
 * id where a service id would be and are tied to no service. The defaults never expire, so [ttl]
 * is not kept.
 */
@Suppress("UNUSED_PARAMETER")
private fun PaymentItems(currency: String, pricing: List<PaymentItemsItem>, serviceId: String, ttl: Int) =
        PaymentItems(currency = currency, paymentItems = pricing, pricingId = serviceId, serviceId = null)

/**
 * Maps price to amount and id to type, so the pricing type is drive or park.
 */
private fun PaymentItemsItem(price: Double, unit: String, id: String) =
        PaymentItemsItem(amount = price, unit = unit, type = id)

/**
 * [paymentItemDefaults] under the name the drive model calls.
 */
@JvmName("paymentItemDefaultsOf")
fun getPaymentItemDefaults() = paymentItemDefaults

/**
 * The car of this response. When the response names no services, the car takes the given nearby
 * services, so it can still be priced and reserved through them.
 */
fun DriveCarResponse.toDriveCar(services: List<SharedService> = listOf()): DriveCar =
        makeCarFromResponse(this).let { car ->
            if (serviceIds.isNullOrEmpty() && services.isNotEmpty()) {
                // Each service id must parse as Int.
                car.copy(services = services.map { it.id.toInt() })
            } else {
                car
            }
        }
