/*
 * Drives the map while cars are shown: car markers from driveModel filtered by the active filters,
 * the user's location, the selected car, a walking path between the user and that car, and service
 * boundaries for the visible region. start can restore markers from the previous stage, then opens
 * the location, car-list and selected-car subscriptions; finish disposes them. Changes to the user
 * location or the selected car both call redrawPath and center, which act only once both points
 * are known. The camera follows only while isAutoCenter is true: dragging the map turns it off and
 * the center button turns it back on.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.google.maps.android.SphericalUtil
import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.business.UserLocationAddress
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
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
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCar
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCarWalkingPath
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapMoved
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerData
import com.dorbetix.dorbetix.workflows.main.newmap.Remove
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.SelectedCar
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateAll
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.adjustBearing
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

const val WALKING_PATH_MAX_METERS = 2011.675
const val WALKING_PATH_MAX_MILES = 1.25


class ShowCarState(
    private val serviceRegionModel: ServiceRegionModel,
    private val locationModel: LocationModel,
    private val driveModel: DriveModel,
    private val rentalModel: RentalModel,
    private val rideModel: RideModel,
    private val padding: Int
): MapStage {

    private val markers = PublishSubject.create<MarkerAction>()
    private val camera = PublishSubject.create<CameraAction>()
    private val lines = PublishSubject.create<LineAction>()
    private val boundaries = PublishSubject.create<BoundaryAction>()
    /**
     * 0 is the value of View.VISIBLE, so the filter control is shown in this stage.
     */
    override val filterVisibility: Int = 0
    override var isAutoCenter: Boolean = true
    /**
     * Each disposable belongs to one stream; finish disposes all of them, along with
     * pathDisposable.
     */
    var driveDisposable: Disposable? = null
    var locationDisposable: Disposable? = null
    var carDisposable: Disposable? = null
    var boundariesDisposable: Disposable? = null
    var observeCarDisposable: Disposable? = null
    private var pathDisposable: Disposable? = null
    var lastKnownLocation: Location? = null
    /**
     * Read when a car is selected, so that car is still observed while it is unavailable; finish
     * resets it to false.
     */
    var creatingRental = false
    override var visibleRegion: VisibleRegion? = null

    override var zoom: Float = -1f
    /**
     * Refreshed from driveModel in start and replaced by setActiveFilters.
     */
    private var activeFilters: ActiveFilters = driveModel.activeFilters
    private var userLocation: MarkerData? = null
    private var selectedCar: SelectedCar? = null
    /**
     * Maps each drawn car marker's key to its data; getCars compares new lists against these keys
     * and restore seeds them.
     */
    private val driveMarkers: MutableMap<String, MarkerData> = mutableMapOf()

    /**
     * The old car subscription is disposed before getCars, so the list is fetched again and
     * filtered with the new filters.
     */
    override fun setActiveFilters(activeFilters: ActiveFilters) {
        this.activeFilters = activeFilters
        driveDisposable?.dispose()
        getCars()
    }

    override fun start(prev: MapState?) {
        // Restoring first fills driveMarkers, so the first car list sends those keys as updates
        // instead of new markers.
        prev?.run { restore(this) }
        activeFilters = driveModel.activeFilters
        // Does nothing until the map has reported a visible region.
        drawMapOverlay()
        ifNullOrDisposed(locationDisposable) {
            locationDisposable = locationModel.observeUserLocationAddress()
                    .subscribe({ userLocationAddress: UserLocationAddress ->
                        val location = userLocationAddress.location
                        setUserLocation(
                                UserLocation(
                                        latLng = location.toLatLng(),
                                        address = userLocationAddress.address.valueOrNull?.toString(),
                                        rotation = adjustBearing(lastKnownLocation, location)
                                )
                        )

                        lastKnownLocation = location
                    }, { e -> log(e, this::class.simpleName ?: "Anonymous", "user location") })
        }
        getCars()
        ifNullOrDisposed(carDisposable) {
            carDisposable = driveModel.selectedCar()
                    .subscribe({
                        // An empty value is ignored, so the current selection stays as it was.
                        it.ifPresent { car ->
                            setSelectedCar(SelectedCar(latLng = car.latLng, address = car.address))

                            // The old car observation ends before either branch runs, so
                            // observeCar can open a new one for the new id.
                            observeCarDisposable?.dispose()

                            // A car that is unavailable with no rental being made, no active
                            // rental and no trip is replaced by the closest car, which findClosest
                            // hands to driveModel.setSelectedCar.
                            if (car.available || creatingRental || rentalModel.isRentalActive() || rideModel.inTrip()) {
                                observeCar(car.id)
                            } else {
                                findClosest()
                            }
                        }
                    }, { e ->
                        log(e, this::class.simpleName ?: "Anonymous", "selected car")
                    })
        }
    }

    override fun finish() {
        driveDisposable?.dispose()
        locationDisposable?.dispose()
        carDisposable?.dispose()
        observeCarDisposable?.dispose()
        boundariesDisposable?.dispose()
        pathDisposable?.dispose()

        // The flag lasts for one run of the stage.
        creatingRental = false
    }

    /**
     * Joins car markers, the user marker and the selected car: three cars plus both extras give
     * five markers.
     */
    override fun state(): MapState {
        val markers = driveMarkers.values.toMutableList()

        userLocation?.run { markers.add(this) }
        selectedCar?.run { markers.add(this) }

        return MapState(markers)
    }

    override fun onEvent(event: MapEvent) { when (event) {
        is MapMoved -> {
            // Any map drag stops the camera from following until the center button is pressed.
            isAutoCenter = false
        }
        is CenterClicked -> {
            isAutoCenter = true

            center()
        }
        is CameraIdle -> {
            // Each time the camera stops, boundaries are requested for the new visible region.
            drawMapOverlay()
        }
        else -> Unit
    }
    }

    override fun markers(): PublishSubject<MarkerAction> = markers

    override fun camera(): Observable<CameraAction> = camera

    override fun lines(): PublishSubject<LineAction> = lines

    override fun boundaries(): Observable<BoundaryAction> = boundaries

    private fun drawMapOverlay() = visibleRegion?.run {
        ifNullOrDisposed(boundariesDisposable) {
            // The region is turned into points and sent with the Drive service type; results go
            // out as one AddBoundary.
            boundariesDisposable = serviceRegionModel.getBoundaries(this.toLatLng(), ServiceType.Drive)
                    .retryWhen { it.retryHandler(3, 3) }
                    .subscribe({ boundaries.onNext(
                            AddBoundary(
                                    Boundaries(
                                            polygons = it
                                    )
                            )
                    ) }, { e -> log(e, this@ShowCarState::class.simpleName ?: "Anonymous") })
        }
    }

    /**
     * Cars whose type is in the active filters are dropped before they become markers.
     */
    private fun getCars() {
        ifNullOrDisposed(driveDisposable) {
            driveDisposable = driveModel.getCars()
                    .map {  cars ->
                        cars.filter { car ->
                            car.type !in activeFilters.filters
                        }.map { car ->
                            DriveCar(car, LatLng(car.latitude, car.longitude))
                        }
                    }
                    .subscribe({ cars ->
                        updateMarkers(driveMarkers.keys, cars)

                        driveMarkers.clear()
                        cars.forEach { car ->
                            driveMarkers[car.key] = car
                        }

                        // The selected car marker is sent again after every car list.
                        updateCarMaker()
                    }, { e ->
                        log(e, this::class.simpleName ?: "Anonymous", "get cars")
                    })
        }
    }

    /**
     * Keys holding the UserLocation or DriveCar class name are kept; every other key is sent in
     * one RemoveAll. An empty state sends nothing.
     */
    private fun restore(state: MapState) {
        if (state.markers.isNotEmpty()) {
            val remove = mutableSetOf<String>()
            state.markers.forEach { marker ->
                when {
                    marker.key.contains(UserLocation::class.simpleName ?: "Anonymous") -> setUserLocation(marker)
                    marker.key.contains(DriveCar::class.simpleName ?: "Anonymous") -> driveMarkers[marker.key] = marker
                    else -> remove.add(marker.key)
                }
            }

            markers.onNext(RemoveAll(remove))
        }
    }

    /**
     * Null clears the field but sends no marker action.
     */
    internal fun setUserLocation(value: MarkerData?) {
        userLocation = value

        value?.run {
            markers.onNext(
                    Update(value)
            )

            redrawPath()
            center()
        }
    }

    /**
     * With null, updateCarMaker removes the marker, and redrawPath and center do nothing because
     * no destination exists.
     */
    internal fun setSelectedCar(value: SelectedCar?) {
        selectedCar = value

        updateCarMaker()
        redrawPath()
        center()
    }

    /**
     * Clears the car both here and in driveModel.
     */
    fun clearSelectedCar() {
        setSelectedCar(null)
        driveModel.setSelectedCar(null)
    }

    /**
     * Old keys {a, b} and new markers [b, c] give UpdateAll [b], AddAll [c] and RemoveAll {a}. All
     * three actions are sent even when a list is empty.
     */
    internal fun updateMarkers(old: Set<String>, markers: List<MarkerData>) {
        val keep = mutableSetOf<String>()
        val update = mutableListOf<MarkerData>()
        val add = mutableListOf<MarkerData>()

        markers.forEach { marker ->
            if (old.contains(marker.key)) {
                update.add(marker)
            } else {
                add.add(marker)
            }

            keep.add(marker.key)
        }

        this.markers.
                onNext(
                        UpdateAll(update)
                )

        this.markers.
                onNext(
                        AddAll(add)
                )

        val remove = old - keep

        this.markers.
                onNext(
                        RemoveAll(remove)
                )
    }

    private fun center() {
        val destination = selectedCar?.latLng
        val userLocation = userLocation?.latLng
        if (destination != null && userLocation != null) {
            // Centering needs the car, the user fix and auto-center; without any one of them the
            // camera stays put.
            if (isAutoCenter) {
                camera.onNext(
                        Animate(makeCameraUpdate(listOf(destination, userLocation), padding))
                )
            }
        }
    }

    internal fun updateCarMaker() {
        selectedCar?.run {
            // The marker is removed and then updated under the same key.
            markers.onNext(Remove(this.key))
            markers.onNext(Update(this))
        } ?: markers.onNext(Remove(SelectedCar::class.simpleName ?: "Anonymous"))
    }

    private fun redrawPath() {
        val destination = selectedCar?.latLng
        val userLocation = userLocation?.latLng
        if (destination != null && userLocation != null) {
            path(userLocation, destination)
        }
    }

    // Walking paths are only drawn when the car is closer than this distance in meters
    private fun path(from: LatLng, to: LatLng) {
        // The previous route request is dropped so that an old result cannot draw over a newer
        // one.
        pathDisposable?.dispose()
        // The straight-line check comes before any route request; the literal has the same value
        // as WALKING_PATH_MAX_METERS.
        if (SphericalUtil.computeDistanceBetween(from, to) >= 2011.675) {
            lines.onNext(ClearLines)
        } else {
            pathDisposable = locationModel.getDestinationPathData(from.latitude, from.longitude, to.latitude, to.longitude)
                    .subscribe({ data ->
                        if (data.distance >= 2011.675) {
                            lines.onNext(ClearLines)
                        } else {
                            lines.onNext(UpdateLine(
                                    DriveCarWalkingPath(
                                            points = decodePoly(data.encodedPoints)
                                    )
                            ))
                        }
                    }, { e -> log(e, this::class.simpleName ?: "Anonymous", "path") })
        }
    }

    /**
     * Emissions are ignored; the subscription only keeps the car observed, and errors are logged.
     */
    internal fun observeCar(carId: Long) {
        ifNullOrDisposed(observeCarDisposable) {
            observeCarDisposable = driveModel.observeCar(carId)
                    .subscribe({ }, { e -> log(e, this::class.simpleName ?: "Anonymous", "observe car") })
        }
    }

    /**
     * Needs a user fix; without one nothing is requested.
     */
    internal fun findClosest() {
        val latLng = userLocation?.latLng
        if (latLng != null) {
            driveModel.getClosestCar(latLng.latitude, latLng.longitude)
                    .subscribe({
                        driveModel.setSelectedCar(it)
                    }, { e -> log(e, this::class.simpleName ?: "Anonymous", "find closest") })
        }
    }
}
