/*
 * Shows an active ride on the map by turning each Trip update from rideModel into marker, camera
 * and route-line actions, which it publishes on subjects that the map reads through markers(),
 * camera(), lines() and boundaries(). start first clears the restored markers, then subscribes to
 * the trip, user-location and route-detail streams, each guarded by ifNullOrDisposed on its own
 * disposable, and requests ride boundaries for the current visibleRegion. finish disposes every
 * subscription and clears the lines and the destination, pickup and driver markers. Camera moves
 * happen only while isAutoCenter is true; onEvent clears it on MapMoved and sets it on
 * CenterClicked. Markers are keyed by the simple class name of their marker type, or "Anonymous"
 * if there is none.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.util.Log
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.TravelMode
import com.dorbetix.model.business.Trip
import com.dorbetix.model.services.dorbetix.endpoints.Driver
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.letBoth
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtc
import com.dorbetix.model.util.retryHandler
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.base.decodePoly
import com.dorbetix.dorbetix.workflows.main.newmap.AddBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.Animate
import com.dorbetix.dorbetix.workflows.main.newmap.BoundaryAction
import com.dorbetix.dorbetix.workflows.main.newmap.Boundaries
import com.dorbetix.dorbetix.workflows.main.newmap.CameraAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraIdle
import com.dorbetix.dorbetix.workflows.main.newmap.CenterClicked
import com.dorbetix.dorbetix.workflows.main.newmap.ClearLines
import com.dorbetix.dorbetix.workflows.main.newmap.DriverLocation
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapMoved
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.PickupLocation
import com.dorbetix.dorbetix.workflows.main.newmap.Remove
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.RideDestinationPath
import com.dorbetix.dorbetix.workflows.main.newmap.TripDestination
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class RideState(private val serviceRegionModel: ServiceRegionModel,
                private val rideModel: RideModel,
                private val locationModel: LocationModel,
                private val padding: Int) : MapStage {

    /**
     * The map host reads this stage's filter visibility as View.GONE for the whole ride.
     */
    override val filterVisibility = View.GONE
    /**
     * The map sets this from outside; while it is null, drawMapOverlay requests no boundaries.
     */
    override var visibleRegion: VisibleRegion? = null
    private var user: LatLng? = null
    override var zoom = -1f
    private val markers: PublishSubject<MarkerAction> = PublishSubject.create()
    private val camera: PublishSubject<CameraAction> = PublishSubject.create()
    private var lines: PublishSubject<LineAction> = PublishSubject.create()
    override var isAutoCenter = true
    private val boundaries: PublishSubject<BoundaryAction> = PublishSubject.create()
    /**
     * Each stream has its own handle, so start can resubscribe to each one separately and finish
     * can dispose all of them.
     */
    private var disposableTrip: Disposable? = null
    private var disposableLocation: Disposable? = null
    private var disposableRouteDetails: Disposable? = null
    private var disposableBoundaries: Disposable? = null
    private var disposablePath: Disposable? = null
    private var routeDetails: RouteDetails? = null

    override fun start(prev: MapState?) {

        // Restoring comes before the new subscriptions so that markers left by the previous stage
        // are cleared before this stage adds its own.
        prev?.let { restore(it) }

        disposableTrip.ifNullOrDisposed {
            disposableTrip = rideModel.getTrip()
                .subscribe(
                    {
                        handleEvent(it)
                    },
                    {
                        // Disposing the handle on error leaves it disposed, so the next start
                        // passes the ifNullOrDisposed check and subscribes to the trip again.
                        disposableTrip?.dispose()
                        log(it, this::class.simpleName ?: "Anonymous")
                    }
                )
        }

        disposableLocation.ifNullOrDisposed {
            disposableLocation = locationModel.observeUserLocationAddress().subscribe {
                user = it.location.toLatLng()
            }
        }

        disposableRouteDetails.ifNullOrDisposed {
            disposableRouteDetails = locationModel.observeRouteDetails().subscribe {
                routeDetails = it
            }
        }

        // The user-location marker is removed for as long as the ride stage runs.
        markers.onNext(Remove(UserLocation::class.simpleName ?: "Anonymous"))
        drawMapOverlay()

    }

    override fun finish() {
        disposableTrip?.dispose()
        disposableLocation?.dispose()
        disposableRouteDetails?.dispose()
        disposableBoundaries?.dispose()
        disposablePath?.dispose()

        // Only the three ride markers are named here, so markers from other stages stay on the
        // map.
        lines.onNext(ClearLines)
        markers.onNext(RemoveAll(setOf(
            TripDestination::class.simpleName ?: "Anonymous",
            PickupLocation::class.simpleName ?: "Anonymous",
            DriverLocation::class.simpleName ?: "Anonymous"
        )))
    }

    override fun onEvent(event: MapEvent) {
        // The when has no else branch, so every MapEvent type must be handled. CameraIdle keeps
        // the current auto-center value and refetches boundaries for the newly visible region.
        isAutoCenter = when (event) {
            is MapMoved -> false
            is CenterClicked -> true
            is CameraIdle -> {
                drawMapOverlay()
                isAutoCenter
            }
        }
    }

    override fun markers(): PublishSubject<MarkerAction> = markers
    override fun camera(): Observable<CameraAction> = camera
    /**
     * Returning null passes no map state to the next stage.
     */
    override fun state(): MapState? = null

    override fun lines(): PublishSubject<LineAction> = lines
    override fun boundaries(): Observable<BoundaryAction> = boundaries

    private fun drawMapOverlay() {
        visibleRegion?.let { region ->

            disposableBoundaries.ifNullOrDisposed {
                // Because of the ifNullOrDisposed guard, a CameraIdle that arrives while a
                // boundary request is still live starts no second request.
                disposableBoundaries = serviceRegionModel.getRideBoundaries(region.toLatLng())
                    .retryWhen {
                        it.retryHandler(3, 3)
                    }
                    .subscribe(
                        {
                            boundaries.onNext(AddBoundary(Boundaries(it)))
                        },
                        {
                            log(it, this::class.simpleName ?: "Anonymous")
                        }
                    )
            }

        }
    }

    /**
     * Trip.New draws nothing. Every other unlisted trip type is only logged.
     */
    fun handleEvent(event: Trip) {
        when (event) {
            is Trip.New -> {
            }
            is Trip.Matched -> {
                updateDriver(event.driver)
                updatePickupMarker(event.eta, event.pickupLocation)
                updateDestinationMarker(event.destinationEta, event.destination)
                // Before pickup, the camera frames the driver and the pickup point.
                zoom(event.driver.toLatLng(), event.pickupLocation)
                path(event.pickupLocation, event.destination)
            }
            is Trip.Arrived -> {
                updateDriver(event.driver)
                // After arrival, the null ETA leaves the pickup marker with no time.
                updatePickupMarker(null, event.pickupLocation)
                updateDestinationMarker(event.eta, event.destination)
                zoom(event.driver.toLatLng(), event.pickupLocation)
                path(event.pickupLocation, event.destination)
            }
            is Trip.Riding -> {
                updateDriver(event.driver)
                // Once riding, the pickup marker is gone, and the camera and route follow the
                // driver's live position to the destination.
                markers.onNext(Remove(PickupLocation::class.simpleName ?: "Anonymous"))
                updateDestinationMarker(event.eta, event.destination)
                zoom(event.driver.toLatLng(), event.destination)
                path(event.driver.toLatLng(), event.destination)
            }
            else -> {
                Log.d(this::class.simpleName ?: "Anonymous", "=====> Ride event: $event")
            }
        }
    }

    /**
     * listOfNotNull drops null points before the bounds are built. Nothing is sent while the user
     * has moved the map by hand.
     */
    private fun zoom(vararg bounds: LatLng?) {
        if (isAutoCenter) {
            val update = makeCameraUpdate(listOfNotNull(*bounds), padding)
            camera.onNext(Animate(update))
        }
    }

    // Removes every restored marker except the trip destination
    private fun restore(state: MapState) {
        if (state.markers.isNotEmpty()) {
            val tripDestination = TripDestination::class.simpleName ?: "Anonymous"
            // The filter uses contains rather than equality, so every key that includes the
            // destination name survives.
            markers.onNext(RemoveAll(state.markers.map { it.key }.filter {
                !it.contains(tripDestination)
            }.toSet()))
        }
    }

    private fun updatePickupMarker(eta: String?, pickup: LatLng?) {
        // The result is whole minutes until the ETA plus one, using Long division. For example,
        // 150000 ms ahead gives 2 + 1 = 3. An ETA 30000 ms in the past gives 0 + 1 = 1. Here the
        // value stays Long, while the destination marker converts it to Int.
        val time = eta?.let { ((it.parseUtc() - System.currentTimeMillis()) / 60000) + 1 }

        pickup?.run {
            // The old pickup marker is removed before the update, so the new one replaces it.
            markers.onNext(Remove(PickupLocation::class.simpleName ?: "Anonymous"))
            markers.onNext(
                Update(
                    PickupLocation(
                        this,
                        time
                    )
                )
            )
        }
    }

    private fun updateDestinationMarker(eta: String?, destination: LatLng?) {
        val time =
            eta?.let { (((it.parseUtc() - System.currentTimeMillis()) / 60000) + 1).toInt() }

        destination?.run {
            markers.onNext(Remove(TripDestination::class.simpleName ?: "Anonymous"))
            markers.onNext(
                Update(
                    TripDestination(
                        this,
                        time
                    )
                )
            )
        }
    }

    private fun updateDriver(driver: Driver) {
        // The driver marker is sent as an Update with no Remove beforehand.
        val marker = DriverLocation(driver.toLatLng(), driver.bearing)
        markers.onNext(Update(marker))
    }

    private fun path(from: LatLng?, to: LatLng?) {
        letBoth(from, to) { f, t ->
            disposablePath?.dispose()
            disposablePath = locationModel.getPathPoints(f, t, TravelMode.DRIVING)
                .subscribe(
                    { points ->
                        val decodedPath = decodePoly(points)
                        // Each new path is sent as an UpdateLine of RideDestinationPath. An error
                        // only logs and leaves the last drawn line in place.
                        lines.onNext(UpdateLine(RideDestinationPath(decodedPath)))
                    },
                    { x ->
                        log(x, this::class.simpleName ?: "Anonymous")
                    }
                )
        }
    }
}
