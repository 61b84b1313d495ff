/*
 * Shows service markets on the map and remembers where the user is. start clears markers, lines,
 * boundaries and the model's boundary, then fetches the markets once. Each public market becomes a
 * marker, and the camera moves to fit every market while auto-center is on. The user-location
 * subscription only records the latest fix, which the center button uses later. Because markers is
 * a BehaviorSubject, its last action stays readable, so state() can still hand the drawn markers
 * on after finish.
 */
package com.dorbetix.dorbetix.workflows.main.newmap.states

import android.location.Location
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.workflows.main.newmap.BoundaryAction
import com.dorbetix.dorbetix.workflows.main.newmap.CameraAction
import com.dorbetix.dorbetix.workflows.main.newmap.CenterClicked
import com.dorbetix.dorbetix.workflows.main.newmap.Clear
import com.dorbetix.dorbetix.workflows.main.newmap.ClearBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.ClearLines
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapEvent
import com.dorbetix.dorbetix.workflows.main.newmap.MapStage
import com.dorbetix.dorbetix.workflows.main.newmap.MapState
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.Move
import com.dorbetix.dorbetix.workflows.main.newmap.NoAction
import com.dorbetix.dorbetix.workflows.main.newmap.ServiceRegion
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateAll
import com.dorbetix.dorbetix.workflows.main.newmap.makeCameraUpdate

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * The padding is passed to makeCameraUpdate for every camera move this stage emits.
 */
class ServiceOverviewState(private val serviceRegionModel: ServiceRegionModel,
                           private val locationModel: LocationModel,
                           private val padding: Int) : MapStage {

    /* States of the map */
    override val filterVisibility = View.GONE
    override var isAutoCenter = true
    override var zoom: Float = -1f
    override var visibleRegion: VisibleRegion? = null

    /* Subjects of the data we receive */
    private val markers: BehaviorSubject<MarkerAction> = BehaviorSubject.create<MarkerAction>()
    /**
     * Publish subjects replay nothing, so camera, line and boundary actions emitted before the map
     * subscribes are lost; only markers keeps its latest action.
     */
    private val camera: PublishSubject<CameraAction> = PublishSubject.create<CameraAction>()
    private val lines: PublishSubject<LineAction> = PublishSubject.create<LineAction>()
    private val boundaries: PublishSubject<BoundaryAction> = PublishSubject.create<BoundaryAction>()

    /* States of the bound location model */
    private var locationDisposable: Disposable? = null
    /**
     * Holds the most recent fix; stays null until the first location arrives, and the center
     * button does nothing until then.
     */
    private var lastKnownLocation: Location? = null

    override fun start(prev: MapState?) {
        // The Clear actions go out before the fetch, so markers left by a previous stage are gone
        // before the new ones arrive.
        markers.onNext(Clear)
        lines.onNext(ClearLines)
        boundaries.onNext(ClearBoundary)
        serviceRegionModel.clearBoundary()
        fetchServiceRegions()
        // The location stream only stores the fix and never draws a marker; errors are logged and
        // end the subscription.
        locationDisposable.ifNullOrDisposed { locationDisposable =
                locationModel.observeUserLocationAddress().subscribe(
                { address -> lastKnownLocation = address.location
                }, { error -> error.log(this::class.simpleName ?: "Anonymous", "ServiceOverviewState unable to get userLocation") }) }
    }

    override fun finish() {
        // Only the camera gets a final action; markers keeps its last value so state() still works
        // after finish.
        camera.onNext(NoAction)
        locationDisposable?.dispose()
    }

    /**
     * Returns null unless the latest marker action is UpdateAll. If the fetch returns no public
     * market, the last action stays the Clear from start and the next stage gets no state.
     */
    override fun state(): MapState? = if( markers.hasValue() && markers.value is UpdateAll) MapState((markers.value as UpdateAll).markers) else null

    override fun onEvent(event: MapEvent) {
        when (event) {
            is CenterClicked -> centerOnLocation()
            else -> Unit
        }
    }

    override fun markers(): Observable<MarkerAction> = markers

    override fun camera(): Observable<CameraAction> = camera

    override fun lines(): Observable<LineAction> = lines

    override fun boundaries(): Observable<BoundaryAction> = boundaries

    // Helper functions

    private fun fetchServiceRegions() {
        val autoCenter = this.isAutoCenter // snapshot of autoCenter at the time of fetch
        serviceRegionModel.getMarkets().subscribe({
            // Built from every market, public or not, so the camera can fit markets that are not
            // drawn as markers.
            val markersFront  = it.map {it.latLng()}
            val regions = it.filter { it.public }.map { serviceRegion -> ServiceRegion(serviceRegion.id, serviceRegion.latLng(), serviceRegion.name) }
            // With no public market, no UpdateAll is sent and the map keeps the empty result of
            // Clear.
            if ( regions.isNotEmpty()) {
                markers.onNext(UpdateAll(regions))
            }
            if (markersFront.isNotEmpty() && autoCenter) center(markersFront) // don't animate camera if the user has settled in on a location
        }, { error ->
            error.log(this::class.simpleName ?: "Anonymous")
        })
    }

    /**
     * Does nothing when no fix has been recorded yet.
     */
    private fun centerOnLocation() = lastKnownLocation?.let { center(listOf(it.toLatLng())) }

    private fun center(bounds: List<LatLng>) {
        val update = makeCameraUpdate(bounds, padding)
        camera.onNext(Move(update))
    }
}
