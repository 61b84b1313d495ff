/*
 * Keeps one map stage active at a time and switches stages through a StateMachine whose events are
 * stage objects or Undo. On entering a state, onState finishes the old stage, rewires the new
 * stage's marker, camera, line and boundary streams into the director's subjects, and hands over
 * zoom, visible region, auto-center and the old stage's MapState. MapPresenter feeds in camera
 * zoom and region; the zoom setter also flips between service overview and market around zoom 10.
 * Stages are created lazily and reused, so each keeps its own state between visits.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.location.Location
import android.os.Bundle

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.util.log
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.main.newmap.states.BrowseMarketState
import com.dorbetix.dorbetix.workflows.main.newmap.states.BuildRideState
import com.dorbetix.dorbetix.workflows.main.newmap.states.RentalState
import com.dorbetix.dorbetix.workflows.main.newmap.states.RideState
import com.dorbetix.dorbetix.workflows.main.newmap.states.ServiceOverviewState
import com.dorbetix.dorbetix.workflows.main.newmap.states.ShowCarState

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.io.Serializable

/**
 * Same value as the switch threshold determineState compares against.
 */
const val ZOOM_CITY = 10f


class MapStateDirector(private val locationModel: LocationModel,
                       private val serviceRegionModel: ServiceRegionModel,
                       private val driveModel: DriveModel,
                       private val rentalModel: RentalModel,
                       private val rideModel: RideModel,
                       private val androidModel: AndroidModel,
                       private val padding: Int) {

  /**
   * Set only at the end of onState, so during a switch it still points at the previous stage.
   */
  private var currentStage: MapStage? = null

  /**
   * Null is stored but not forwarded; a region is pushed to the current stage and its bounds
   * center to driveModel.
   */
  var visibleRegion: VisibleRegion? = null
    set(newVisibleRegion) {
      field = newVisibleRegion
      newVisibleRegion?.let {
        currentStage?.visibleRegion = it
        driveModel.updateMapCenter(it.latLngBounds.center)
      }
    }

  /**
   * Starts at -1 until the first camera idle. Setter order: stage zoom, then the overview/market
   * check, then clear waitForLocation, so the check right after initMap is skipped once.
   */
  var zoom = -1f
    set(value) {
      field = value
      currentStage?.zoom = zoom
      determineState()
      waitForLocation = false
    }
  /**
   * True from initMap until the next zoom assignment; while set, determineState does not switch
   * stages.
   */
  private var waitForLocation = false

  private val disposables = CompositeDisposable()
  /**
   * These subjects outlive stages; onState re-subscribes them to each new stage so the view keeps
   * one subscription.
   */
  val markers: PublishSubject<MarkerAction> = PublishSubject.create()
  val camera: PublishSubject<CameraAction> = PublishSubject.create()
  val lines: PublishSubject<LineAction> = PublishSubject.create()
  val boundaries: PublishSubject<BoundaryAction> = PublishSubject.create()
  val filterVisibility: PublishSubject<Int> = PublishSubject.create()

  /**
   * Each transition lists a source state, an event class and a target; the stage objects
   * themselves are the events. Entry handlers call onState with the matching lazy stage.
   */
  private val stateMachine = StateMachine(MapStateDirector::class.simpleName ?: "Anonymous",
      State.START,
      transition(State.START, ServiceOverviewState::class, State.SERVICE_OVERVIEW),
      transition(State.BROWSE_MARKET, ServiceOverviewState::class, State.SERVICE_OVERVIEW)
          .doAction { browseMarket.isAutoCenter = false },
      transition(State.START, BrowseMarketState::class, State.BROWSE_MARKET),
      transition(State.SERVICE_OVERVIEW, BrowseMarketState::class, State.BROWSE_MARKET)
          .doAction { getLastKnownLocation(serviceOverview.isAutoCenter) },
      transition(State.SHOW_CAR, Undo::class, State.BROWSE_MARKET),
      transition(State.BUILD_RIDE, Undo::class, State.BROWSE_MARKET),
      transition(State.BROWSE_MARKET, ShowCarState::class, State.SHOW_CAR),
      transition(State.BROWSE_MARKET, RentalState::class, State.SHOW_CAR),
      transition(State.RENTAL, ShowCarState::class, State.SHOW_CAR)
           .doAction { rental.isAutoCenter = true },
      transition(State.RENTAL, Undo::class, State.SHOW_CAR),
      transition(State.SHOW_CAR, RentalState::class, State.RENTAL),
      transition(State.BROWSE_MARKET, BuildRideState::class, State.BUILD_RIDE),
      transition(State.BUILD_RIDE, BuildRideState::class, State.BUILD_RIDE),
      transition(State.RIDE, Undo::class, State.BUILD_RIDE),
      transition(State.BUILD_RIDE, RideState::class, State.RIDE)
           .doAction { buildRide.isAutoCenter = true },
      onEntry(State.SERVICE_OVERVIEW) {
        // Entering the overview drops any selected car.
        showCar.clearSelectedCar()
        onState(serviceOverview)
      },
      onEntry(State.BROWSE_MARKET) { onState(browseMarket) },
      onEntry(State.SHOW_CAR) { onState(showCar) },
      onEntry(State.RENTAL) {
        // After onState, currentStage is rental, so CenterClicked reaches it with auto-centering
        // forced on.
        onState(rental)
        rental.isAutoCenter = true
        currentStage?.onEvent(CenterClicked)
      },
      onEntry(State.BUILD_RIDE) { onState(buildRide) },
      onEntry(State.RIDE) { onState(ride) }
  )

  /**
   * Stages are built on first use and then reused.
   */
  private val serviceOverview: ServiceOverviewState by lazy {
    ServiceOverviewState(
        serviceRegionModel,
        locationModel,
        padding
    )
  }
  private val browseMarket: BrowseMarketState by lazy {
    BrowseMarketState(
        serviceRegionModel,
        locationModel,
        driveModel,
        rideModel,
        androidModel,
        padding
    )
  }
  private val showCar: ShowCarState by lazy {
    ShowCarState(
        serviceRegionModel,
        locationModel,
        driveModel,
        rentalModel,
        rideModel,
        padding
    )
  }
  private val buildRide: BuildRideState by lazy {
    BuildRideState(
        serviceRegionModel,
        locationModel,
        rideModel,
        padding
    )
  }
  private val rental: RentalState by lazy {
    RentalState(
        serviceRegionModel,
        locationModel,
        driveModel,
        rentalModel,
        androidModel,
        padding
    )
  }
  private val ride: RideState by lazy {
    RideState(
        serviceRegionModel,
        rideModel,
        locationModel,
        padding
    )
  }


  fun showServiceRegions() = stateMachine.onEvent(
      serviceOverview)

  fun showMarket() = stateMachine.onEvent(
      browseMarket)

  /**
   * Sets auto-center on the outgoing stage; onState copies it to the car stage.
   */
  fun showCar(autoCenter: Boolean) {
    currentStage?.isAutoCenter = autoCenter
    stateMachine.onEvent(showCar)
  }

  /**
   * Returns true only when the car stage was current and Undo was sent, which leads back to
   * BROWSE_MARKET.
   */
  fun deselectCar(): Boolean = if (currentStage is ShowCarState) {
    stateMachine.onEvent(Undo)
    true
  } else false

  fun buildRide() = stateMachine.onEvent(buildRide)

  fun creatingRental() {
    // Only sets a flag on the car stage; no transition happens.
    showCar.creatingRental = true
  }

  fun observeRental() = stateMachine.onEvent(rental)

  fun finishRental() = stateMachine.onEvent(showCar)

  fun observeTrip() = stateMachine.onEvent(ride)

  fun onBack() = stateMachine.onEvent(Undo)

  fun updateFilters(activeFilters: ActiveFilters) {
    currentStage?.setActiveFilters(activeFilters)
  }

  /**
   * The fresh BuildRideState serves only as the event; the BUILD_RIDE entry handler switches to
   * the lazy buildRide, not this object.
   */
  fun updateRideState() = stateMachine.onEvent(
      BuildRideState(
          serviceRegionModel,
          locationModel,
          rideModel,
          padding
      ))

  /**
   * Re-centers on the last location, then restarts the current stage or, if none exists yet, goes
   * to the market.
   */
  fun onAttach() {
    androidModel.initializeMap()
    getLastKnownLocation(center = true)
    currentStage?.start() ?: showMarket()
  }

  fun onDetach() {
    currentStage?.finish()
  }

  fun onSaveState(outState: Bundle) {
    // Key is the class simple name; onRestoreState reads the same key.
    outState.putSerializable(this::class.simpleName ?: "Anonymous", stateMachine.currentState as Serializable)
  }

  fun onRestoreState(state: Bundle) {
    // The stage is attached through onState directly, not via a transition; START or any other
    // state returns without a stage.
    stateMachine.restoreState(state.getSerializable(this::class.simpleName ?: "Anonymous"))
    val currentStage: MapStage = when (stateMachine.currentState) {
      State.SERVICE_OVERVIEW -> serviceOverview
      State.BROWSE_MARKET -> browseMarket
      State.SHOW_CAR -> showCar
      State.RENTAL -> rental
      State.BUILD_RIDE -> buildRide
      State.RIDE -> ride
      else -> return
    }
    onState(currentStage)
  }

  // Events
  fun onCenterClicked() {
    currentStage?.onEvent(CenterClicked)
  }

  fun onMapMoved() {
    currentStage?.onEvent(MapMoved)
  }

  fun onCameraIdle() {
    currentStage?.onEvent(CameraIdle)
  }

  /**
   * Only when location is ready: holds off zoom-based switching until the next zoom assignment and
   * fetches cars at the last location.
   */
  fun initMap() {
    if (locationModel.isLocationReady()) {
      waitForLocation = true
      getLastKnownLocation()
    }
  }

  /**
   * Order matters: the old stage is finished and its subscriptions cleared before the new stage's
   * streams are wired, so no stale actions reach the view.
   */
  private fun onState(newStage: MapStage) {
    currentStage?.finish()
    disposables.clear()
    disposables.add(newStage.markers().subscribe { markers.onNext(it) })
    disposables.add(newStage.camera().subscribe { camera.onNext(it) })
    disposables.add(newStage.lines().subscribe { lines.onNext(it) })
    disposables.add(newStage.boundaries().subscribe { boundaries.onNext(it) })
    newStage.zoom = zoom
    visibleRegion?.let {
      newStage.visibleRegion = it
    }
    // Inherits the outgoing stage's auto-center, or true when there is none.
    newStage.isAutoCenter = currentStage?.isAutoCenter ?: true
    // Gets the previous stage's MapState, null on the first stage, before currentStage is
    // replaced.
    newStage.start(currentStage?.state())
    filterVisibility.onNext(newStage.filterVisibility)

    currentStage = newStage
  }

  /**
   * Does nothing if location is not ready. On failure cars are still fetched, without a map center
   * update.
   */
  private fun getLastKnownLocation(center: Boolean = false) {
    if (locationModel.isLocationReady()) {
      locationModel.getLastLocation().subscribe({
        fetchCars(it.toLatLng())
        if (center) centerOnLocation(it)
      }, {
        fetchCars()
        it.log(this::class.simpleName ?: "Anonymous")
      })
    }
  }

  /**
   * Adds the user location marker with its bearing and moves the camera to it with the director's
   * padding.
   */
  private fun centerOnLocation(location: Location) {
    markers.onNext(Add(UserLocation(location.toLatLng(), null, location.bearing)))
    camera.onNext(Move(makeCameraUpdate(listOf(location.toLatLng()), padding)))
  }

  private fun fetchCars(location: LatLng? = null) {
    // Map center is updated only when a location is given.
    location ?.let {
      driveModel.updateMapCenter(it)
    }
    driveModel
        .fetchCars()
        .subscribe({}, { it.log(this::class.simpleName ?: "Anonymous") })
  }

  // Below zoom level 10 the service regions are shown instead of the market
  private fun determineState() {
    // Example: zoom 9.5 while browsing the market shows service regions; zoom 10.0 in the overview
    // returns to the market with auto-center off. Other stages never switch here.
    if (!waitForLocation && zoom < 10f && currentStage is BrowseMarketState) {
      showServiceRegions()
    } else if (!waitForLocation && zoom >= 10f && currentStage is ServiceOverviewState) {
      browseMarket.isAutoCenter = false
      showMarket()
    }
  }
}
