/*
 * Drives the map while a ride is being built: it turns user location, nearby driver positions and
 * the chosen pickup and destination into marker, camera, line and boundary actions that the map
 * consumes. start subscribes to location, driver and route streams, restoring markers handed over
 * from the previous stage first, and finish disposes every subscription. Pickup, destination, user
 * and driver markers are kept in fields so that center can frame them and state can pass them to
 * the next stage. onEvent switches auto-centering on or off and redraws the service boundary when
 * the camera settles.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.TravelMode
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.optional
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.base.decodePoly
import com.dorbetix.dorbetix.workflows.main.newmap.AddAll
import com.dorbetix.dorbetix.workflows.main.newmap.AddBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.Animate
import com.dorbetix.dorbetix.workflows.main.newmap.Boundaries
import com.dorbetix.dorbetix.workflows.main.newmap.BoundaryAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraIdle
import com.dorbetix.dorbetix.workflows.main.newmap.CenterClicked
import com.dorbetix.dorbetix.workflows.main.newmap.ClearLines
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapMoved
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerData
import com.dorbetix.dorbetix.workflows.main.newmap.PickupLocation
import com.dorbetix.dorbetix.workflows.main.newmap.Remove
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.RideDestinationPath
import com.dorbetix.dorbetix.workflows.main.newmap.RideDriver
import com.dorbetix.dorbetix.workflows.main.newmap.TripDestination
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateAll
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.adjustBearing
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * padding is passed to every makeCameraUpdate call so that framed points keep a margin from the
 * map edges.
 */
class BuildRideState(
    private val serviceRegionModel: ServiceRegionModel,
    private val locationModel: LocationModel,
    private val rideModel: RideModel,
    private val padding: Int,
) :
    MapStage {
    /**
     * These subjects are returned by markers(), camera(), lines() and boundaries(); a
     * PublishSubject delivers only items emitted after a subscriber attaches, so actions emitted
     * before the map subscribes are not replayed.
     */
    private val markers: PublishSubject<MarkerAction> = PublishSubject.create()
    private val camera: PublishSubject<CameraAction> = PublishSubject.create()
    private val lines: PublishSubject<LineAction> = PublishSubject.create()
    private val boundaries: PublishSubject<BoundaryAction> = PublishSubject.create()

    /**
     * Each disposable guards its stream through ifNullOrDisposed on the same field, so repeated
     * start or center calls do not stack a second live subscription.
     */
    private var disposableBoundaries: Disposable? = null
    private var locationDisposable: Disposable? = null
    private var rideDisposable: Disposable? = null
    private var recenterDisposable: Disposable? = null
    private var routeDetailsDisposable: Disposable? = null

    /**
     * One-shot flag set by CenterClicked and cleared in center, so the next center frames only the
     * user instead of the closest ride.
     */
    var isUserRequestedCenter = false
    override var isAutoCenter: Boolean = true
    private var userLocation: MarkerData? = null
    private var lastKnownLocation: Location? = null
    /**
     * Keyed by marker key; holds the latest driver markers so the next driver list can be split
     * into updates, additions and removals.
     */
    private val rideMarkers = mutableMapOf<String, MarkerData>()
    private var destination: MarkerData? = null
    private var pickup: MarkerData? = null

    override var zoom = -1f
        get() = field
        set(value) {
            field = value
        }

    override var visibleRegion: VisibleRegion? = null
        get() = field
        set(value) {
            field = value
        }

    override val filterVisibility: Int = View.GONE

    override fun start(prev: MapState?) {
        // Restores first so the user location and driver markers from the previous stage are known
        // before the new streams emit.
        prev?.let { restore(it) }

        // Clears any path lines left on the map; a route line is drawn again only once a new route
        // is fetched.
        lines.onNext(ClearLines)
        drawMapOverlay()

        locationDisposable.ifNullOrDisposed {
            locationDisposable = locationModel.observeUserLocationAddress()
                .subscribe({
                    val location = it.location
                    val latLng = location.toLatLng()
                    // Bearing is computed against the previous fix, so lastKnownLocation must be
                    // updated only after this call.
                    val bearing = adjustBearing(lastKnownLocation, location)
                    // An address that is not available gives a null label rather than failing the
                    // update.
                    val address = it.address.valueOrNull?.toString()
                    setUserLocation(UserLocation(latLng, address, bearing))
                    lastKnownLocation = location
                }, { ex -> ex.log(this::class.simpleName ?: "Anonymous") })
        }

        rideDisposable.ifNullOrDisposed {
            rideDisposable = rideModel.drivers
                .map { cars ->
                    cars.map { car ->
                        RideDriver(car.carId, car.toLatLng(), car.bearing.toFloat())
                    }
                }
                .subscribe({
                    // The old keys are compared with the new list before the map is cleared, which
                    // is what lets updateMarkers decide which drivers disappeared.
                    val tmp = rideMarkers.keys
                    updateMarkers(tmp, it)
                    rideMarkers.clear()
                    it.forEach { ride ->
                        rideMarkers[ride.key] = ride
                    }
                }, { ex -> ex.log(this::class.simpleName ?: "Anonymous") })
        }

        routeDetailsDisposable.ifNullOrDisposed {
            // Route details without both a pickup and a destination position are dropped, and as a
            // side effect the pickup and destination markers, path line and fields are cleared, so
            // the map never shows a half-built trip.
            routeDetailsDisposable = locationModel.observeRouteDetails()
                .filter { routeDetails ->
                    (routeDetails.src?.latLng() != null &&
                            routeDetails.dst?.latLng() != null).also { cond ->
                        if (!cond) {
                            markers.onNext(Remove(PickupLocation::class.simpleName ?: "Anonymous"))
                            markers.onNext(
                                Remove(
                                    TripDestination::class.simpleName ?: "Anonymous"
                                )
                            )
                            lines.onNext(ClearLines)
                            destination = null
                            pickup = null
                        }
                    }
                }
                .flatMap { routeDetails ->
                    val src = routeDetails.src!!.latLng()
                    // These non-null assertions hold because the filter above passes only details
                    // whose src and dst both have a position.
                    val dst = routeDetails.dst!!.latLng()
                    locationModel.getDestinationPathData(
                        src!!.latitude,
                        src.longitude,
                        dst!!.latitude,
                        dst.longitude,
                        TravelMode.DRIVING,
                    )
                        .doOnSuccess {
                            // The path line is drawn as soon as the path arrives, before the ETA
                            // lookups finish.
                            val decodePoly = it.encodedPoints.decodePoly()
                            lines.onNext(UpdateLine(RideDestinationPath(decodePoly)))
                        }
                        .map { optional(it.time) }
                        .onErrorReturn { Optional.None }
                        .flatMap { routeEta ->
                            rideModel.observeEta()
                                .firstOrError()
                                .map { driverEta -> Route(routeDetails, driverEta, routeEta) }
                                .onErrorReturn { Route(routeDetails, Optional.None, routeEta) }
                        }
                        .toObservable()
                }
                .repeatWhen { completed -> completed.delay(1, TimeUnit.MINUTES) }
                .subscribe({
                    // These assertions are covered by the same filter, since this is the
                    // routeDetails object that passed it.
                    val pickupLatLng = it.routeDetails.src!!.latLng()!!
                    val destinationLatLng = it.routeDetails.dst!!.latLng()!!
                    val pickupLocation = PickupLocation(
                        pickupLatLng,
                        it.driverEta.valueOrNull?.toLong(),
                        it.routeDetails.src?.name ?: it.routeDetails.src?.address,
                    )
                    // driver ETA plus the route ETA converted from seconds to minutes
                    val dst =
                        (it.driverEta.valueOrNull ?: 0) +
                                (it.routeEta.valueOrNull ?: 0) / 60 + 1
                    // For example, a driver ETA of 5 and a route time of 659 give 5 + 659 / 60 + 1
                    // = 5 + 10 + 1 = 16, because the division is integer and drops the remainder;
                    // a missing ETA counts as 0, so with neither value the result is 1.
                    val tripDestination =
                        TripDestination(
                            destinationLatLng,
                            dst
                        )

                    markers.onNext(Update(tripDestination))
                    markers.onNext(Update(pickupLocation))
                    destination = tripDestination
                    pickup = pickupLocation

                    val latLngs = mutableListOf(
                        pickupLatLng,
                        destinationLatLng
                    )
                    // The user position is added when known so that the frame covers the user as
                    // well as both trip ends.
                    userLocation?.latLng?.let { loc -> latLngs.add(loc) }
                    // This animation is sent on every route emission whether or not auto-centering
                    // is on.
                    camera.onNext(Animate(makeCameraUpdate(latLngs, padding)))
                })
        }
    }

    /**
     * Disposing every subscription lets a later start subscribe again, because the guards in start
     * check for disposed as well as null.
     */
    override fun finish() {
        locationDisposable?.dispose()
        rideDisposable?.dispose()
        recenterDisposable?.dispose()
        routeDetailsDisposable?.dispose()
        disposableBoundaries?.dispose()
    }

    /**
     * The snapshot contains driver markers plus whichever of the user, destination and pickup
     * markers exist; restore in the next stage keeps only user and driver markers from it.
     */
    override fun state(): MapState {
        val markers = rideMarkers.values.toMutableList()
        userLocation?.let { markers.add(it) }
        destination?.let { markers.add(it) }
        pickup?.let { markers.add(it) }
        return MapState(markers)
    }

    override fun onEvent(event: MapEvent) {
        when (event) {
            is MapMoved -> {
                // Once the user pans the map, location updates stop moving the camera until center
                // is clicked.
                isAutoCenter = false
            }
            is CenterClicked -> {
                isAutoCenter = true
                isUserRequestedCenter = true
                center()
            }
            is CameraIdle -> {
                // The overlay request depends on visibleRegion, so redrawing when the camera
                // settles uses the region that is now on screen.
                drawMapOverlay()
            }
        }
    }

    override fun markers() = markers

    override fun camera(): Observable<CameraAction> = camera

    override fun lines() = lines

    override fun boundaries(): Observable<BoundaryAction> = boundaries

    /**
     * Nothing is fetched while visibleRegion is null; failed boundary requests are retried through
     * retryHandler(3, 3) before the error is logged.
     */
    private fun drawMapOverlay() {
        visibleRegion?.let {
            disposableBoundaries.ifNullOrDisposed {
                val disposable = serviceRegionModel.getRideBoundaries(it.toLatLng())
                    .retryWhen { it.retryHandler(3, 3) }
                    .subscribe({ b ->
                        boundaries.onNext(AddBoundary(Boundaries(b)))
                    }, { ex -> ex.log(this::class.simpleName ?: "Anonymous") })
                disposableBoundaries = disposable
            }
        }
    }

    /**
     * Markers are matched by whether their key contains the simple class name; user and driver
     * markers are kept, and every other key, such as an old pickup or destination, is removed from
     * the map.
     */
    private fun restore(state: MapState) {
        if (state.markers.isNotEmpty()) {
            val toRemove = mutableSetOf<String>()
            state.markers.forEach {
                when {
                    it.key.contains(UserLocation::class.simpleName ?: "Anonymous") -> {
                        // setUserLocation also emits the marker and calls center, so a restored
                        // location can move the camera at once.
                        setUserLocation(it)
                    }
                    it.key.contains(RideDriver::class.simpleName ?: "Anonymous") -> {
                        rideMarkers[it.key] = it
                    }
                    else -> toRemove.add(it.key)
                }
            }
            markers.onNext(RemoveAll(toRemove))
        }
    }

    /**
     * A null value clears the field but emits nothing, so the marker already on the map stays
     * where it is.
     */
    private fun setUserLocation(value: MarkerData?) {
        userLocation = value
        value?.let {
            markers.onNext(Update(it))
            center()
        }
    }

    /**
     * For example, old keys {a, b} and new markers [b, c] emit UpdateAll [b], AddAll [c] and
     * RemoveAll {a}; all three actions are sent even when a list or set is empty.
     */
    private fun updateMarkers(old: Set<String>, markers: List<MarkerData>) {
        val newKeys = mutableSetOf<String>()
        val update = mutableListOf<MarkerData>()
        val add = mutableListOf<MarkerData>()
        markers.forEach {
            if (old.contains(it.key)) {
                update += it
            } else {
                add += it
            }
            newKeys.add(it.key)
        }
        this.markers.onNext(UpdateAll(update))
        this.markers.onNext(AddAll(add))
        this.markers.onNext(RemoveAll(old - newKeys))
    }

    private fun center() {

        // Auto-centering off, or no known user position, leaves the camera untouched.
        if (!isAutoCenter) return

        val myLocation = userLocation?.latLng ?: return

        val finalDestination = destination?.latLng
        val finalPickup = pickup?.latLng

        // With a full trip known, the frame covers the user, pickup and destination, and the
        // user-requested flag is left set.
        if (finalDestination != null && finalPickup != null) {
            val points = listOf(myLocation, finalPickup, finalDestination)
            camera.onNext(Animate(makeCameraUpdate(points, padding)))
            return
        }

        when {
            isUserRequestedCenter -> {
                isUserRequestedCenter = false
                camera.onNext(Animate(makeCameraUpdate(listOf(myLocation), padding)))
            }
            else -> {
                // Without a trip, the camera frames the user and the closest ride; while one
                // lookup is still subscribed, further center calls do nothing on this branch.
                recenterDisposable.ifNullOrDisposed {
                    val disposable = rideModel.getClosestRide(
                        myLocation.latitude,
                        myLocation.longitude
                    )
                        .subscribe({ ride ->
                            camera.onNext(
                                Animate(
                                    makeCameraUpdate(
                                        listOf(
                                            ride.toLatLng(),
                                            myLocation
                                        ), padding
                                    )
                                )
                            )
                        }, { ex -> ex.log(this::class.simpleName ?: "Anonymous") })
                    recenterDisposable = disposable
                }
            }
        }
    }

    /**
     * Bundles one route's details with its driver ETA and route ETA so that a single emission
     * carries everything the markers need; either ETA is None when its lookup failed.
     */
    private data class Route(
        val routeDetails: RouteDetails,
        val driverEta: Optional<Int>,
        val routeEta: Optional<Int>,
    )
}
