/*
 * Answers location questions for car and ride services: which area polygons apply, whether a point
 * or address lies inside them, which markets and services are nearest, and which boundary outline
 * to draw. Polygon lookups go from the regions map to the DAO and then the network, writing
 * network results back to both. Merged outlines are cached per service id in boundaries, and
 * lastBoundary stops getBoundaries from emitting the same outline twice in a row. Service lists
 * come from one shared, replayed request, and markets come from memory, then the network, then
 * defaults. The login status decides between authorized services filtered by market support and
 * default service ids.
 */
package com.dorbetix.model.business

import android.location.Location
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.RegionDao
import com.dorbetix.model.database.daos.RegionInfo
import com.dorbetix.model.services.dorbetix.endpoints.Market
import com.dorbetix.model.services.dorbetix.endpoints.Restriction
import com.dorbetix.model.services.dorbetix.endpoints.Service
import com.dorbetix.model.services.dorbetix.endpoints.ServiceRegionService
import com.dorbetix.model.services.dorbetix.endpoints.ServiceResponse
import com.dorbetix.model.services.dorbetix.endpoints.SharedService
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.LatLngUtils
import com.dorbetix.model.util.ServiceProximityComparator
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.toLatLng
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

class SLServiceRegionModel constructor(
    internal val dao: RegionDao,
    private val service: ServiceRegionService,
    private val locationModel: LocationModel,
    private val profileService: CustomerProfileService
) : ServiceRegionModel {

    private var markets: List<Market>? = null
    /**
     * Service id to area polygons, filled by getServiceRegion(Int) from the DAO or the network. A
     * zIndex of 1.0 marks a polygon whose restriction is not "drop off only". Writes happen on
     * whatever thread the region streams emit on.
     */
    internal val regions: MutableMap<Int, List<PolygonOptions>> = ConcurrentHashMap()
    /**
     * Service id to the merged outline from LatLngUtils.CombineOverlappingBoundaries, computed
     * once per id and then reused.
     */
    internal val boundaries: MutableMap<Int, List<PolygonOptions>> = ConcurrentHashMap()
    /**
     * Service id of the outline getBoundaries last emitted. It is reset by clearBoundary, by a
     * market more than 100 km away, or by a failed load.
     */
    internal var lastBoundary: Int? = null

    /**
     * replay(1) with autoConnect makes the first subscriber start the request and later ones get
     * the cached result. A failed result is not kept: the stream is rebuilt so the next caller
     * starts a new request.
     */
    private var servicesObservable: Observable<ServiceResponse> = makeObservable()

    /**
     * Uses the id of the first car service, which is the nearest when the list is sorted by
     * proximity. An empty list makes it[0] throw, so the Single fails, and isInServiceRegion turns
     * that failure into false.
     */
    override fun getServiceRegion(type: ServiceType): Single<List<PolygonOptions>> {
        return getCarServices(type)
            .flatMap {
                regions[it[0].id.toInt()]?.let { polygons ->
                    return@flatMap Single.just(polygons)
                }
                getServiceRegion(it[0].id.toInt())
            }
    }

    override fun clearBoundary() {
        lastBoundary = null
    }

    /**
     * Emits an empty list when the market is too far away or on any error, and completes with no
     * value when the outline equals the last one emitted. Otherwise it emits the merged polygons.
     * Example: the first call for service 7 emits its outline and sets lastBoundary to 7. A second
     * call whose nearest market resolves to service 7 again emits nothing, so callers do not
     * redraw.
     */
    override fun getBoundaries(latLng: LatLng, type: ServiceType): Maybe<List<PolygonOptions>> {
        return getClosestMarketWithService(latLng, type)
            .flatMapMaybe { market ->
                val id = market.services.first().serviceId
                val serviceRegion = regions[id]
                val distance = SphericalUtil.computeDistanceBetween(latLng, market.latLng())
                // No boundary is shown for a market more than 100 km away
                if (distance > 100000) {
                    lastBoundary = null
                    return@flatMapMaybe Maybe.just(emptyList<PolygonOptions>())
                }
                if (lastBoundary != null && lastBoundary == id) Maybe.empty<List<PolygonOptions>>()
                else {
                    lastBoundary = id
                    return@flatMapMaybe boundaries[id]?.let { return@flatMapMaybe Maybe.just(it) } ?: run {
                        // Takes the in-memory region when present, or else loads it. The merged
                        // result is cached in boundaries, and a failure clears lastBoundary so the
                        // next call tries again.
                        return@flatMapMaybe ((serviceRegion?.let {
                            Maybe.just(serviceRegion)
                        } ?: getServiceRegion(id).toMaybe())
                            .map {
                                LatLngUtils.CombineOverlappingBoundaries(it.map { it.points })
                            })
                            .map { it.also { boundaries[id] = it } }
                            .doOnError { lastBoundary = null }
                    }
                }
            }.onErrorReturn { return@onErrorReturn listOf<PolygonOptions>() }
    }

    /**
     * Adds the zIndex 1 ride polygons to the merged outline. When getBoundaries completes empty
     * because the outline is unchanged, this Maybe completes empty too.
     */
    override fun getRideBoundaries(latLng: LatLng): Maybe<List<PolygonOptions>> {
        return getBoundaries(latLng, ServiceType.Ride).flatMap { boundary ->
            return@flatMap getServiceRegion(ServiceType.Ride).toMaybe()
                .map { return@map it.filter { it.zIndex == 1.0f } }
                .map { listOf(boundary, it).flatten() }
        }
    }

    /**
     * A point counts when it lies inside any polygon, with geodesic edges. When a restriction is
     * given, only zIndex 1 polygons count. Example: a point inside only a "drop off only" polygon
     * gives true with a null restriction and false with a restriction.
     */
    override fun isInServiceRegion(
        latLng: LatLng,
        type: ServiceType,
        restriction: Restriction?
    ): Single<Boolean> {
        return getServiceRegion(type)
            .map {
                it.any { region ->
                    PolyUtil.containsLocation(
                        latLng,
                        region.points,
                        true
                    ) && !(restriction != null && region.zIndex != 1.0f)
                }
            }
            .onErrorResumeNext {
                Log.i("SERVICE_REGION", it.localizedMessage ?: "")
                Single.just(false)
            }
    }

    override fun isInServiceRegion(
        address: Address,
        type: ServiceType,
        restriction: Restriction?
    ): Single<Boolean> {
        // An address without coordinates is treated as outside.
        return address.latLng()?.let { isInServiceRegion(it, type, restriction) }
            ?: Single.just(false)
    }

    /**
     * Only the DAO table is cleared. The regions and boundaries maps keep their entries, so
     * lookups that hit memory still return them.
     */
    override fun clearServiceRegions() {
        dao.clearTable()
    }

    /**
     * Reads the DAO first and fetches from the network only when no rows exist, then stores the
     * rows. Polygons with zIndex 1 are saved with restriction "1", and on reading back any
     * non-empty restriction restores zIndex 1, so the flag survives the round trip.
     */
    private fun getServiceRegion(serviceId: Int): Single<List<PolygonOptions>> {
        return dao.getRegion(serviceId)
            .subscribeOn(Schedulers.io())
            .flatMap {
                if (it.isEmpty()) {
                    return@flatMap fetchServiceRegion(serviceId).map {
                        dao.insertRegions(
                            *it.map {
                                when (it.zIndex == 1.0f) {
                                    true -> RegionInfo(it.points, serviceId, "1")
                                    false -> RegionInfo(it.points, serviceId)
                                }
                            }
                                .toTypedArray()
                        )
                        regions[serviceId] = it
                        it
                    }
                } else {
                    return@flatMap Single.just(
                        it.toList()
                            .map {
                                PolygonOptions().addAll(it.polygon)
                                    .apply { if ((it.restriction?.isNotEmpty() == true)) zIndex(1.0f) }
                            }
                            .also { regions[serviceId] = it }
                    )
                }
            }
    }

    /**
     * Regions without a shape polygon path are skipped. Failures are logged and then passed on to
     * the caller.
     */
    internal fun fetchServiceRegion(serviceId: Int): Single<List<PolygonOptions>> {
        return service.getServiceRegions(serviceId)
            .map {
                mutableListOf<PolygonOptions>().also { mutableList ->
                    it.forEach { region ->
                        region.shape?.polygon_path?.let {
                            val options = PolygonOptions().addAll(it)
                            // Every region except "drop off only" ones is marked with zIndex 1
                            if (region.restriction != "drop off only") options.zIndex(1.0f)
                            mutableList.add(options)
                        }
                    }
                }
                    .toList()
            }
            .doOnError {
                log(it, SLServiceRegionModel::class.simpleName ?: "Anonymous")
                Single.just(listOf<PolygonOptions>())
            }
    }

    /**
     * The request is retried through retryHandler before failing. On failure the field is replaced
     * with a new stream, so later callers start a new request, while subscribers already on the
     * failed stream still receive the error.
     */
    private fun makeObservable(): Observable<ServiceResponse> {
        return service.getAuthorizedServices()
            .retryWhen { retryHandler(it, 3, 2) }
            .doOnError { servicesObservable = makeObservable() }
            .toObservable()
            .replay(1)
            .autoConnect()
    }

    /**
     * cache = false forces a new request. Every call in this class uses the default.
     */
    private fun getServices(cache: Boolean = true): Single<ServiceResponse> {
        if (!cache) {
            servicesObservable = makeObservable()
        }

        return servicesObservable.firstOrError()
    }

    /**
     * When logged in, keeps services of this product that are neither ticketing nor driver
     * services, treating a failed request as an empty list. It sorts them by proximity to the last
     * location, then keeps only those that the closest market lists with onDemandRentalSupported.
     * When logged out, it delegates to getClosestCarServices at the last location.
     */
    override fun getCarServices(type: ServiceType): Single<List<SharedService>> {
        return if(profileService.loginStatus) {
            // Captured inside the zip so the market lookup uses the same location the sort used,
            // falling back to the default location if it was never set.
            var loc: Location? = null

            getServices()
                .map {
                    return@map it.results
                        .filter { !it.isTicketingService() }
                        .filter { it.product == type.value && it.isDriverService() == false }
                }
                .onErrorReturn { return@onErrorReturn listOf() }
                .zipWith(
                    locationModel.getLastLocation(),
                    BiFunction<List<SharedService>, Location, List<SharedService>> { list, location ->
                        loc = location
                        return@BiFunction list.sortedWith(ServiceProximityComparator(location.toLatLng()))
                    }
                )
                // The market is looked up once the location is known, so it is the member's.
                .flatMap { list ->
                    getClosestMarket(loc?.toLatLng() ?: locationModel.getDefaultLocation().toLatLng()).map { market ->
                        list.filter {
                            // Matches the service's string id against the market's numeric
                            // serviceId converted to a string.
                            val service = market.services.firstOrNull { service ->
                                it.id == service.serviceId.toString()
                            }
                            service?.onDemandRentalSupported == true
                        }
                    }
                }
        } else {
            locationModel.getLastLocation().flatMap { getClosestCarServices(type, it) }
        }
    }

    /**
     * Does the same filtering as the logged-in branch of getCarServices, but picks the market
     * nearest mapCenter and does not sort.
     */
    private fun getAuthorizedServices(
        type: ServiceType,
        mapCenter: Location
    ): Single<List<SharedService>> =
        getServices()
            .map {
                it.results
                    .filter { !it.isTicketingService() }
                    .filter { it.product == type.value && it.isDriverService() == false }
            }
            .onErrorReturn { listOf() }
            .zipWith(
                getClosestMarket(mapCenter.toLatLng()),
                BiFunction<List<SharedService>, Market, List<SharedService>> { list: List<SharedService>, market: Market ->
                    return@BiFunction list.filter {
                        val service = market.services.firstOrNull { service ->
                            it.id == service.serviceId.toString()
                        }
                        service?.onDemandRentalSupported == true
                    }
                })

    /**
     * When logged out, returns the default services of this product sorted by proximity to
     * mapCenter. When logged in, uses the authorized list, falling back to all defaults if the
     * market lookup fails. The product filter comes after the sort because those defaults are
     * unfiltered.
     */
    override fun getClosestCarServices(
        type: ServiceType,
        mapCenter: Location
    ): Single<List<SharedService>> {

        if (!profileService.loginStatus) {
            return Single.just(
                getDefaultServiceIds()
                    .filter { it.product == type.value }
                    .sortedWith(ServiceProximityComparator(mapCenter.toLatLng()))
            )
        }

        return getAuthorizedServices(type, mapCenter)
            .onErrorReturn { getDefaultServiceIds() }
            .map { services ->
                return@map services.asSequence()
                    .toSortedSet(ServiceProximityComparator(mapCenter.toLatLng()))
                    .asSequence()
                    .filter { it.product == type.value }
                    .toList()
            }
            .doOnError {
                log(it, SLServiceRegionModel::class.simpleName ?: "Anonymous", "getClosestCarServices")
            }
    }

    /**
     * Unlike getCarServices, this keeps ticketing services and applies no market or proximity
     * filter.
     */
    override fun getServiceRegions(type: ServiceType): Single<List<SharedService>> {

        return if (profileService.loginStatus) {
            getServices()
                .map { list ->
                    list.results.filter { it.product == type.value && it.isDriverService() == false }
                }
                .onErrorReturn { listOf() }
        } else {
            Single.just(getDefaultServiceIds().filter { it.product == type.value })
        }
    }

    /**
     * toSingle cannot fail for lack of a value, because the default source always emits.
     */
    override fun getMarkets(): Single<List<Market>> =
        getCachedMarkets()
            .toSingle()

    /**
     * Queries the service in the order of memory, network, defaults
     */
    private fun getCachedMarkets(): Maybe<List<Market>> =
        Maybe.concat(
            getMemoryMarketsObs(),
            getNetworkMarketsObs().onErrorComplete(),
            getDefaultMarketsObs().toMaybe()
        ).takeUntil { it.isNotEmpty() }
            .lastElement()

    private fun getMemoryMarketsObs(): Maybe<List<Market>> =
        markets?.let { Maybe.just(it) } ?: Maybe.empty()

    /**
     * Only a non-empty response is cached, so an empty one is requested again on the next call.
     */
    private fun getNetworkMarketsObs(): Maybe<List<Market>> =
        service.getMarkets()
            .doAfterSuccess { if (it.isNotEmpty()) markets = it }
            .toMaybe()

    private fun getDefaultMarketsObs(): Single<List<Market>> =
        Single.just(getDefaultMarkets())

    /**
     * Sorts all markets by spherical distance in metres to latLng and takes the nearest. An empty
     * list makes first() throw, failing the Single.
     */
    override fun getClosestMarket(latLng: LatLng): Single<Market> =
        getMarkets()
            .flatMap {
                Single.just(it.sortedWith(Comparator { o1, o2 ->
                    val distance1 =
                        SphericalUtil.computeDistanceBetween(o1.latLng(), latLng)
                    val distance2 =
                        SphericalUtil.computeDistanceBetween(o2.latLng(), latLng)
                    distance1.compareTo(distance2)
                }).first())
            }

    /**
     * Same as getClosestMarket(latLng), but measured from the device's last known location.
     */
    override fun getClosestMarket(): Single<Market> {
        return Single.zip(
            getMarkets(),
            locationModel.getLastLocation(),
            BiFunction<List<Market>, Location, Market> { list, location ->
                list.sortedBy {
                    SphericalUtil.computeDistanceBetween(
                        it.latLng(),
                        location.toLatLng()
                    )
                }.first()
            })
    }

    /**
     * Returns a copy of the nearest market holding only its first enabled, non-exclusive service
     * of this type. When there is none it fails with NoSuchFieldError, which getBoundaries turns
     * into an empty list.
     */
    private fun getClosestMarketWithService(
        latLng: LatLng,
        serviceType: ServiceType
    ): Single<Market> {
        return getClosestMarket(latLng)
            .flatMap { market ->
                market.services
                    .find { !it.exclusive && it.enabled && it.type == serviceType.value }
                    ?.let {
                        Single.just(
                            Market(
                                market.id,
                                market.latLng(),
                                market.name,
                                market.radius,
                                market.public,
                                listOf(it)
                            )
                        )
                    }
                    ?: Single.error<Market>(NoSuchFieldError("Couldn't find $serviceType in nearest market"))
            }
    }

    /**
     * True when any market, restricted to those offering serviceType when it is given, is nearer
     * than radius plus buffer, compared with the distance in metres. Example: radius 5000, buffer
     * 1000, and a point 5500 m away gives true.
     */
    override fun isInServiceRadius(
        latLng: LatLng,
        serviceType: ServiceType?,
        buffer: Int
    ): Single<Boolean> = getMarkets().map { list ->
        list.any { market ->
            (serviceType == null || market.services.any { it.type == serviceType.value })
                && SphericalUtil.computeDistanceBetween(latLng, market.latLng()) < market.radius + buffer
        }
    }

    override fun isValidRideLocation(
        latLng: LatLng,
        marketId: Int,
        serviceId: Int,
        regionType: String
    ): Single<Boolean> {
        // The server decides validity, and only its serviceable flag is returned.
        return service.getLocationValidation(
            marketId,
            serviceId,
            latLng.latitude,
            latLng.longitude,
            regionType
        )
            .map { it.serviceable }
    }

    /**
     * Emits the first service in the closest market that does not support on-demand rental, or
     * fails if there is none.
     */
    override val reserveService: Single<Service> get() {
        return locationModel.getLastLocation()
            .flatMap { location ->
                getClosestMarket(location.toLatLng())
                    .map { market -> market.services.first { !it.onDemandRentalSupported } }
            }
    }
}
