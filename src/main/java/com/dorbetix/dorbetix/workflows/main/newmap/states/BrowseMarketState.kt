/*
 * Shows drive cars and ride drivers as map markers, together with the user's location, the
 * service-area boundaries of the visible region and a path from the user to the selected car.
 * start subscribes to the model streams and turns what they emit into marker, line, boundary and
 * camera actions. It sends these through PublishSubjects, which the map reads via markers(),
 * lines(), boundaries() and camera(). The previous stage's MapState is restored first, so its
 * markers are reused and any that are not this stage's own are removed. finish disposes the
 * subscriptions, and state() hands the current markers to the next stage.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.business.UserLocationAddress
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.R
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
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCarWalkingPath
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapMoved
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerData
import com.dorbetix.dorbetix.workflows.main.newmap.NoAction
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.RideDriver
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateAll
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * padding is passed to makeCameraUpdate whenever the camera frames the user and the selected car
 * together.
 */
class BrowseMarketState(
    internal val serviceRegionModel: ServiceRegionModel,
    internal val locationModel: LocationModel,
    internal val driveModel: DriveModel,
    internal val rideModel: RideModel,
    androidModel: AndroidModel,
    private val padding: Int
) : MapStage {
    /**
     * Dragging the map turns auto-centering off, so later selected-car updates stop moving the
     * camera. Clicking center turns it back on and frames at once. Camera idle refetches
     * boundaries, which needs visibleRegion to have been set. Other events do nothing here.
     */
    override fun onEvent(event: MapEvent) {
        when (event) {
            is MapMoved -> isAutoCenter = false
            is CenterClicked -> {
                isAutoCenter = true
                centerOnCar()
            }
            is CameraIdle -> drawMapOverlay()
        }
    }

    /**
     * restore runs before anything else, so the driveMarkers and rideMarkers it fills are the old
     * keys that the first updateMarkers calls compare against. Restored markers are therefore
     * updated in place rather than added twice.
     */
    override fun start(prev: MapState?) {
        prev?.let { restore(it) }
        lines.onNext(ClearLines)
        activeFilters = driveModel.activeFilters
        // The map drops what is still on its way to it when another screen covers it, while the
        // model holds that area as shown: it is forgotten, so that the area is drawn again.
        serviceRegionModel.clearBoundary()
        drawMapOverlay()
        rideDisposable.ifNullOrDisposed {
            // Each ride driver becomes a RideDriver marker keyed by its car id, placed at its
            // position and turned by its bearing as a float.
            rideDisposable = rideModel.drivers
                .map { it.map { car -> RideDriver(car.carId, car.toLatLng(), car.bearing.toFloat()) } }
                .subscribe({ cars ->
                    updateMarkers(rideMarkers.keys, cars)

                    // The map is replaced only after updateMarkers has read the old keys, so the
                    // next emission is compared against this set.
                    rideMarkers.clear()
                    rideMarkers.putAll(cars.map { it.key to it })
                }, { e -> e.log(this::class.simpleName ?: "Anonymous", "rideModel") })
        }
        getCars()
        locationDisposable.ifNullOrDisposed {
            // Each user location is paired with whether it lies inside the Drive service radius
            // before it reaches the subscriber.
            locationDisposable = locationModel.observeUserLocationAddress()
                .flatMap { locationAddress ->
                    serviceRegionModel.isInServiceRadius(locationAddress.location.toLatLng(), ServiceType.Drive)
                        .toObservable()
                        .map { isInRegion ->
                            UserLocationAddress(locationAddress.address, locationAddress.location, isInRegion)
                        }
                }
                .subscribe({
                    val location = it.location
                    val latLng = location.toLatLng()
                    val bearing = location.bearing
                    // Inside the region the label is the address, or null if there is none yet;
                    // outside it is the fixed outside-area string.
                    val text = if (it.isInRegion) {
                        it.address.valueOrNull?.toString()
                    } else {
                        outsideRegionString
                    }
                    userLocation = UserLocation(latLng, text, bearing)
                    lastKnownLocation = location
                    // The closest car is looked up only while no car is selected. Its result goes
                    // to driveModel.setSelectedCar and comes back through the selectedCar stream
                    // below, which sets car.
                    if (car == null) {
                        findClosestCar(it.location.toLatLng())
                    }
                }, {
                    it.log(this::class.simpleName ?: "Anonymous", "locationModel")
                })
        }
        selectedCarDisposable.ifNullOrDisposed {
            // Empty results are ignored. A selected car moves the camera and draws the path only
            // while isAutoCenter is true.
            selectedCarDisposable = driveModel.selectedCar()
                .subscribe { it.ifPresent { car = it; if (isAutoCenter) centerOnCar() } }
        }
    }

    /**
     * The boundary request goes through dropBoundaryRequest rather than a plain dispose, so the
     * model also forgets it. NoAction is sent last on the camera.
     */
    override fun finish() {
        rideDisposable?.dispose()
        driveDisposable?.dispose()
        locationDisposable?.dispose()
        carDisposable?.dispose()
        selectedCarDisposable?.dispose()
        pathDisposable?.dispose()
        dropBoundaryRequest()
        camera.onNext(NoAction)
    }

    /**
     * Holds drive markers first, then ride markers, then the user location if known; a MapState is
     * returned even when all are empty.
     */
    override fun state(): MapState? {
        return MapState(mutableListOf<MarkerData>().also {
            it.addAll(driveMarkers.values)
            it.addAll(rideMarkers.values)
            userLocation?.let { location -> it.add(location) }
        })
    }

    override fun markers(): PublishSubject<MarkerAction> = markers

    override fun camera(): Observable<CameraAction> = camera

    override fun lines(): PublishSubject<LineAction> = lines

    override fun boundaries(): Observable<BoundaryAction> = boundaries

    override var zoom = -1f

    override val filterVisibility = View.VISIBLE

    override var isAutoCenter = true

    override var visibleRegion: VisibleRegion? = null

    /**
     * Disposing first lets getCars subscribe again, so the car list is fetched with the new
     * filters.
     */
    override fun setActiveFilters(activeFilters: ActiveFilters) {
        this.activeFilters = activeFilters
        driveDisposable?.dispose()
        getCars()
    }


    /**
     * Markers are sorted by whether their key contains a class's simple name; a key containing
     * "RideDriver" goes to rideMarkers. Keys that match none are sent in one RemoveAll. The local
     * set shadows the subject, hence this.markers.
     */
    private fun restore(state: MapState) {
        if (state.markers.isNotEmpty()) {
            var markers = mutableSetOf<String>()
            for (marker in state.markers) {
                when {
                    marker.key.contains(UserLocation::class.simpleName ?: "Anonymous") -> {
                        userLocation = marker
                    }
                    marker.key.contains(
                        com.dorbetix.dorbetix.workflows.main.newmap.DriveCar::class.simpleName ?: "Anonymous"
                    ) -> {
                        driveMarkers[marker.key] = marker
                    }
                    marker.key.contains(RideDriver::class.simpleName ?: "Anonymous") -> {
                        rideMarkers[marker.key] = marker
                    }
                    else -> {
                        markers.add(marker.key)
                    }
                }
            }
            this.markers.onNext(RemoveAll(markers))
        }
    }

    /**
     * Every non-null value is pushed to the map as an Update; setting null sends nothing.
     */
    private var userLocation: MarkerData? = null
        set(value) {
            field = value
            value?.let { markers.onNext(Update(it)) }

        }
    private val markers = PublishSubject.create<MarkerAction>()
    private val camera = PublishSubject.create<CameraAction>()
    private val lines = PublishSubject.create<LineAction>()
    private val boundaries = PublishSubject.create<BoundaryAction>()
    /**
     * Resolved once, when the stage is built.
     */
    private val outsideRegionString = androidModel.getString(
        R.string.service_outside_area_annotation
    )

    internal var rideDisposable: Disposable? = null
    internal var driveDisposable: Disposable? = null
    internal var locationDisposable: Disposable? = null
    internal var carDisposable: Disposable? = null
    internal var selectedCarDisposable: Disposable? = null
    internal var boundariesDisposable: Disposable? = null
    private var pathDisposable: Disposable? = null

    internal var lastKnownLocation: Location? = null
    internal var car: DriveCar? = null
    internal val rideMarkers = mutableMapOf<String, MarkerData>()
    internal val driveMarkers = mutableMapOf<String, MarkerData>()
    private var activeFilters: ActiveFilters = driveModel.activeFilters

    /**
     * Does nothing until visibleRegion is set. Failed boundary fetches are retried through
     * retryHandler. A request still under way was made for where the camera was before, so the
     * newer region replaces it.
     */
    private fun drawMapOverlay() {
        visibleRegion?.let { visibleRegion ->
            dropBoundaryRequest()
            // The whole list from one fetch is sent as a single AddBoundary.
            boundariesDisposable = serviceRegionModel.getBoundaries(
                visibleRegion.toLatLng(),
                ServiceType.Drive
            )
                .retryWhen { retryHandler(it, 3, 3) }
                .subscribe({ list ->
                    boundaries.onNext(AddBoundary(Boundaries(list)))
                }, { e ->
                    e.log(this::class.simpleName ?: "Anonymous")
                })
        }
    }

    /**
     * The model takes a boundary as shown once it is asked for it; one dropped before it came is
     * forgotten there too, so that the next request draws it.
     */
    private fun dropBoundaryRequest() = boundariesDisposable?.takeUnless { it.isDisposed }?.let {
        it.dispose()
        serviceRegionModel.clearBoundary()
    }

    /**
     * Runs only through driveDisposable's guard, which is why setActiveFilters disposes it before
     * calling here.
     */
    private fun getCars() {
        driveDisposable.ifNullOrDisposed {
            driveDisposable = driveModel.getCars()
                .map { cars ->
                    cars.filter { !activeFilters.filters.contains(it.type) }
                        .map {
                            com.dorbetix.dorbetix.workflows.main.newmap.DriveCar(
                                it,
                                LatLng(it.latitude, it.longitude)
                            )
                        }
                }
                .subscribe({ cars ->
                    updateMarkers(driveMarkers.keys, cars)
                    // As with ride markers, the old keys are read by updateMarkers before the map
                    // is replaced.
                    driveMarkers.clear()
                    driveMarkers.putAll(cars.map { it.key to it })
                }, { e -> e.log(this::class.simpleName ?: "Anonymous", "driveModel") })
        }
    }

    /**
     * All three actions are sent on every call, even when empty. For example, with old {a, b} and
     * markers [b, c], it sends UpdateAll [b], AddAll [c] and RemoveAll {a}.
     */
    internal fun updateMarkers(old: Set<String>, markers: List<MarkerData>) {
        val keys = mutableSetOf<String>()
        val updates = mutableListOf<MarkerData>()
        val new = mutableListOf<MarkerData>()
        markers.forEach {
            if (old.contains(it.key)) {
                updates.add(it)
            } else {
                new.add(it)
            }
            keys.add(it.key)
        }
        this.markers.onNext(UpdateAll(updates))
        this.markers.onNext(AddAll(new))
        this.markers.onNext(RemoveAll(old.minus(keys)))
    }

    /**
     * carDisposable's guard keeps location updates from starting a second lookup while one is
     * held.
     */
    internal fun findClosestCar(user: LatLng) {
        carDisposable.ifNullOrDisposed {
            carDisposable = driveModel.getClosestCar(
                user.latitude,
                user.longitude
            ).subscribe({
                driveModel.setSelectedCar(it)
            }, { e ->
                e.log(this::class.simpleName ?: "Anonymous", "findClosestCar")
            })
        }
    }

    /**
     * Needs both a last known location and a selected car; if either is missing, nothing happens,
     * though a center click still leaves isAutoCenter true.
     */
    internal fun centerOnCar() {
        val userLocation = lastKnownLocation?.toLatLng()
        val car = car?.latLng
        if (userLocation != null && car != null) {
            center(listOf(userLocation, car))
            path(userLocation, car)
        }
    }

    /**
     * Builds an animated camera update that fits all the given points within padding.
     */
    private fun center(bounds: List<LatLng>) {
        camera.onNext(Animate(makeCameraUpdate(bounds, padding)))
    }

    private fun path(from: LatLng, to: LatLng) {
        // A path request still under way is replaced by the newer one.
        pathDisposable?.dispose()
        pathDisposable = locationModel.getPathPoints(from, to)
            .subscribe({
                // The path points are decoded with decodePoly and replace the existing
                // walking-path line through UpdateLine.
                lines.onNext(UpdateLine(DriveCarWalkingPath((decodePoly(it)))))
            }, { e ->
                e.log(this::class.simpleName ?: "Anonymous", "path")
            })
    }
}
