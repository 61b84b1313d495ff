/*
 * Drives the map while a rental is active by turning the user's location and the rented car's
 * position into marker, camera, line and boundary actions, published on four subjects. start first
 * takes over markers from the previous stage, then subscribes to the location and rental streams;
 * a Reserved or Booked rental starts observing its car. Each new user or car position redraws the
 * walking path between them and recenters the camera while auto-centering is on. While the rental
 * is Reserved, the car marker is replaced by one labelled with the walking ETA. finish disposes
 * all six subscriptions.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.decodePoly
import com.dorbetix.dorbetix.base.secToMin
import com.dorbetix.dorbetix.workflows.main.newmap.AddBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.Animate
import com.dorbetix.dorbetix.workflows.main.newmap.Boundaries
import com.dorbetix.dorbetix.workflows.main.newmap.BoundaryAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraIdle
import com.dorbetix.dorbetix.workflows.main.newmap.CenterClicked
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCarWalkingPath
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapMoved
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerData
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.SelectedCar
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class RentalState(
    private val serviceRegionModel: ServiceRegionModel,
    private val locationModel: LocationModel,
    private val driveModel: DriveModel,
    private val rentalModel: RentalModel,
    private val androidModel: AndroidModel,
    private val padding: Int
) : MapStage {
    /**
     * Last known markers; path drawing, ETA, centering and state() all do nothing until both are
     * non-null.
     */
    private var userLocation: MarkerData? = null
    private var car: MarkerData? = null

    /**
     * The location, rental, car and boundary subscriptions are created only through
     * ifNullOrDisposed, while etaDisposable and pathDisposable are disposed and replaced on each
     * request so an older response cannot overwrite a newer one.
     */
    private var locationDisposable: Disposable? = null
    private var rentalDisposable: Disposable? = null
    private var carDisposable: Disposable? = null
    private var boundariesDisposable: Disposable? = null
    private var etaDisposable: Disposable? = null
    private var pathDisposable: Disposable? = null

    override val filterVisibility: Int = View.GONE //Filter is hidden on the rental screen

    /**
     * drawMapOverlay does nothing while this is null.
     */
    override var visibleRegion: VisibleRegion? = null

    override var zoom: Float = -1f

    /**
     * Cleared by MapMoved and set again by CenterClicked; center() animates only while it is true.
     */
    override var isAutoCenter: Boolean = true

    /**
     * PublishSubjects deliver only to observers already subscribed, so actions emitted before a
     * consumer subscribes, such as those from restore during start, reach no late observer.
     */
    private var markers: PublishSubject<MarkerAction> = PublishSubject.create()
    private var camera: PublishSubject<CameraAction> = PublishSubject.create()
    private var lines: PublishSubject<LineAction> = PublishSubject.create()
    private var boundaries: PublishSubject<BoundaryAction> = PublishSubject.create()

    /**
     * Set on every rental emission; it decides whether the car is drawn as a plain marker or with
     * the ETA label.
     */
    private var isReserved: Boolean = false
    /**
     * -1 means no ETA has been shown yet, so the first result passes the filter in
     * drawMarkerWithETA; setCar resets it so a moved car always gets a fresh label.
     */
    private var lastEta: Int = -1
    private var lastKnownLocation: Location? = null

    /**
     * While reserved, the ETA is recomputed because the walking distance depends on both ends.
     */
    private fun setUserLocation(value: MarkerData?) {
        userLocation = value
        value?.let { markers.onNext(Update(it)) }
        if (isReserved) {
            drawMarkerWithETA()
        }
        redrawPath()
        center()
    }

    private fun setCar(value: MarkerData?) {
        car = value

        // No plain marker is emitted here; the labelled SelectedCar only appears when the ETA
        // request returns, and no request is made while the user location is still unknown.
        if (isReserved) {
            lastEta = -1
            drawMarkerWithETA()
        } else {
            value?.let { markers.onNext(Update(it)) }
        }
        redrawPath()
        center()
    }

    override fun start(prev: MapState?) {

        // Restoring before subscribing lets the previous stage's car and user markers serve as
        // starting positions.
        prev?.let {
            restore(it)
        }

        drawMapOverlay()

        // The address is passed as null when it has no value, and the bearing comes from the raw
        // location.
        locationDisposable.ifNullOrDisposed {
            locationDisposable = locationModel.observeUserLocationAddress()
                .subscribe({ location ->
                    setUserLocation(
                        UserLocation(location.location.toLatLng(),
                            location.address.valueOrNull?.toString(),
                            location.location.bearing
                        )
                    )
                    lastKnownLocation = location.location

                }, { it.log(this::class.simpleName ?: "Anonymous") })
        }
        rentalDisposable.ifNullOrDisposed {
            rentalDisposable = rentalModel.getRental().subscribe({ rental ->
                isReserved = rental is Reserved
                when (rental) {
                    is Reserved -> {
                        observeCar(rental.carId.toLong())

                    }
                    is Booked -> {
                        observeCar(rental.carId.toLong())
                    }
                    else -> Unit
                }
            }, { it.log(this::class.simpleName ?: "Anonymous", "rental observable failed") })
        }
    }

    /**
     * Marker fields and subjects are left as they are, so state() still reports the last positions
     * after finish.
     */
    override fun finish() {
        locationDisposable?.dispose()
        rentalDisposable?.dispose()
        carDisposable?.dispose()
        boundariesDisposable?.dispose()
        etaDisposable?.dispose()
        pathDisposable?.dispose()
    }

    /**
     * Both markers are handed on only as a pair; if either is unknown, null is returned.
     */
    override fun state(): MapState? {
        val curCar = car
        val curMarker = userLocation
        return if (curCar != null && curMarker != null) {
            MapState(listOf(curCar, curMarker))
        } else {
            null
        }
    }

    /**
     * Event types other than these three are ignored.
     */
    override fun onEvent(event: MapEvent) {
        when (event) {
            is MapMoved -> {
                isAutoCenter = false
            }
            is CenterClicked -> {
                isAutoCenter = true
                center()
            }
            is CameraIdle -> {
                // Fetches boundaries for the current visibleRegion, but only when no earlier
                // boundary subscription is still alive.
                drawMapOverlay()
            }
        }
    }

    override fun markers() = markers
    override fun camera(): Observable<CameraAction> = camera
    override fun lines() = lines
    override fun boundaries(): Observable<BoundaryAction> = boundaries

    private fun drawMapOverlay() {
        visibleRegion?.let { bounds ->

            boundariesDisposable.ifNullOrDisposed {
                // Errors pass through retryHandler before reaching the log callback.
                boundariesDisposable = serviceRegionModel
                    .getBoundaries(bounds.toLatLng(), ServiceType.Drive)
                    .retryWhen { it.retryHandler(3, 3) }
                    .subscribe({
                        boundaries.onNext(AddBoundary(Boundaries(it)))
                    }, {
                        it.log(this::class.simpleName ?: "Anonymous")
                    })
            }
        }
    }

    // Keeps the user location and car markers of the previous stage and removes all others
    private fun restore(state: MapState) {

        // Keys are matched by the simple class name they contain: for example, a key containing
        // "SelectedCar" goes to setCar, and every other key is collected and removed in a single
        // RemoveAll. The LinkedHashSet drops duplicate keys and keeps their order.
        if (!state.markers.isEmpty()) {
            val ids = LinkedHashSet<String>()
            state.markers.forEach {
                when {
                    it.key.contains(UserLocation::class.simpleName ?: "Anonymous") -> setUserLocation(
                        it
                    )
                    it.key.contains(SelectedCar::class.simpleName ?: "Anonymous") -> setCar(it)
                    else -> ids.add(it.key)
                }
            }
            markers.onNext(RemoveAll(ids))
        }
    }

    private fun observeCar(carId: Long) {
        carDisposable.ifNullOrDisposed {
            carDisposable = driveModel.observeCar(carId)
                .subscribe({
                    // The car marker carries the car's address as its label.
                    setCar(SelectedCar(it.latLng, it.address))
                    center()
                    redrawPath()
                }, { it.log(this::class.simpleName ?: "Anonymous", "car observable failed") })
        }
    }

    private fun drawMarkerWithETA() {
        val toCar = car
        val fromLocation = userLocation?.latLng

        if (toCar != null && fromLocation != null) {
            val from = fromLocation
            val to = toCar.latLng

            // Cancels the previous ETA request so only the newest pair of positions is labelled.
            etaDisposable?.dispose()
            // Arguments are ordered car then user; the filter skips results whose distance equals
            // the one already shown, so an unchanged value emits no marker update.
            etaDisposable = locationModel.getDestinationPathData(
                to.latitude,
                to.longitude, from.latitude, from.longitude
            )
                .filter { it.distance != lastEta }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // The distance value is formatted through secToMin into the
                    // drive_text_distance_time string.
                    val distanceTime =
                        androidModel.getString(
                            R.string.drive_text_distance_time,
                            it.distance.secToMin()
                        )
                    // Replaces the car marker with one at the same position that shows the ETA
                    // text and the walking icon.
                    markers.onNext(
                        Update(
                            SelectedCar(toCar.latLng,
                                distanceTime,
                                R.drawable.ic_walking
                            )
                        )
                    )
                    lastEta = it.distance
                }, {
                    it.log(
                        this::class.simpleName ?: "Anonymous",
                        "can't calculate ETA to walk to reserved car"
                    )
                })
        }
    }

    /**
     * Frames the car and the user together, using the constructor's padding.
     */
    private fun center() {
        val toCar = car?.latLng
        val fromLocation = userLocation?.latLng
        if (toCar != null && fromLocation != null) {
            if (isAutoCenter) {
                val path = listOf(toCar, fromLocation)
                camera.onNext(Animate(makeCameraUpdate(path, padding)))
            }
        }
    }

    private fun redrawPath() {
        val toCar = car?.latLng
        val fromLocation = userLocation?.latLng
        if (toCar != null && fromLocation != null) {
            path(fromLocation, toCar)
        }
    }

    /**
     * Any earlier path request is disposed; the encoded polyline is decoded by decodePoly and
     * drawn as a walking path from the user to the car.
     */
    private fun path(from: LatLng, to: LatLng) {
        pathDisposable?.dispose()
        pathDisposable = locationModel.getPathPoints(from, to)
            .subscribe({
                val decodedPoints = decodePoly(it)
                lines.onNext(UpdateLine(DriveCarWalkingPath(decodedPoints)))
            },
                { it.log(this::class.simpleName ?: "Anonymous") })
    }
}
