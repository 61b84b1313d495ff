/*
 * Drives the main map screen: it turns model streams into observables the view binds to, forwards
 * gestures and taps to MapStateDirector, and hands navigation off to the MapEvents handler.
 * Location access decides the mode: with permission and location on, updateLocationSettings starts
 * the map and checkIfInServiceRegion picks which button groups to show; otherwise warnings and
 * service regions are shown. rideEtaText keeps the ride flags that onRideClicked later reads. Work
 * that needs the map waits for onMapLoaded, including replay of saved state, and subscriptions are
 * registered through addDisposable or addDisposables.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.BannerData
import com.dorbetix.model.PermissionRequestAbortException
import com.dorbetix.model.PermissionRequestRetryException
import com.dorbetix.model.business.ActiveFilters
import com.dorbetix.model.business.AddressModel
import com.dorbetix.model.business.AuthModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.EtaType
import com.dorbetix.model.business.FeatureToggleDataStore
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.business.ServiceType
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.WebView
import com.dorbetix.model.services.system.AccountState
import com.dorbetix.model.thirdparty.ForterAction
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.toLatLng
import com.dorbetix.dorbetix.ui.main.newmap.AsyncMapEventTracker
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.shared.toAddress

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Outage banner tag; setVisibilityOutageBanner writes the same string inline.
 */
private const val BANNER_TAG_OUTAGE = "com.dorbetix.dorbetix.BANNER_TAG.OUTAGE"

/**
 * Bundle key for splashHidden; onSaveState and onRestoreState write the same string inline.
 */
const val STATE_SPLASH_HIDDEN = "splashHidden"

/**
 * Feature toggle name; isReservedEnabled checks the same string inline.
 */
const val FEATURE_RESERVE = "RESERVE_MOBILE"

/**
 * Dialog tags: showDialogWhenNoLocationAccess emits these strings on showNoLocationDialog and
 * onDialogActionTapped dispatches on them.
 */
const val DIALOG_PERMISSION_ALLOW = "allow"
const val DIALOG_PERMISSION_ENABLE = "enable"
const val DIALOG_PERMISSION_SETTINGS = "settings"


/**
 * rentalModel and the padding from androidModel only reach MapStateDirector; handler is the
 * MapEvents target held by BasePresenter for navigation callbacks.
 */
class MapPresenter(
    private val driveModel: DriveModel,
    rentalModel: RentalModel,
    private val rideModel: RideModel,
    val locationModel: LocationModel,
    private val serviceRegionModel: ServiceRegionModel,
    private val authModel: AuthModel,
    private val forter: ForterModel,
    private val analytics: AnalyticsModel,
    private val androidModel: AndroidModel,
    val customerModel: CustomerModel,
    val addressModel: AddressModel,
    private val fToggle: FeatureToggleDataStore,
    handler: MapEvents
) : BasePresenter<MapEvents>(handler) {

    /**
     * Updated by doAfterNext on rideEstimate and driveEstimate: true while the latest estimate is
     * present. They change only while those streams are subscribed, once per subscriber.
     */
    var rideEstimateShown = false
    var driveEstimateShown = false

    // region Observables
    val rideEstimate = rideModel.observeFareEstimate()
        .doAfterNext { rideEstimateShown = it.isPresent }
    val driveEstimate = driveModel.observeFareEstimate()
        .doAfterNext { driveEstimateShown = it.isPresent }
    /**
     * Built at construction; their map steps also update the ride and walk fields below, so those
     * fields follow the last ETA only while these streams are subscribed.
     */
    val rideEta: Observable<String> = rideEtaText()
    val driveEta: Observable<String> = driveEtaText()
    /**
     * Carries enable, allow or settings from showDialogWhenNoLocationAccess.
     */
    val showNoLocationDialog: BehaviorSubject<String> = BehaviorSubject.create()
    val showWarning: BehaviorSubject<Warning> = BehaviorSubject.create()
    val enableScheduledRide: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val showScheduleGroup: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * Button group flags: sent false when location is unavailable, otherwise set from the radius
     * checks in checkIfInServiceRegion.
     */
    val showServiceButtonGroup = BehaviorSubject.create<Boolean>()
    val showRideServiceGroup = BehaviorSubject.create<Boolean>()
    val destinationInputHint = BehaviorSubject.create<Int>()
    val routeDetails = locationModel.observeRouteDetails()
    /**
     * Ride button state per ETA type from rideEtaText; checkRideState re-sends the out-of-area
     * value on attach.
     */
    val rideEnabled = BehaviorSubject.create<ServiceAreaBase>()
    val activeFilters: BehaviorSubject<ActiveFilters> = BehaviorSubject.create()
    /**
     * A PublishSubject, so a subscriber gets only web views sent after it subscribes; the
     * BehaviorSubjects above replay their latest value instead.
     */
    val showWebView: PublishSubject<WebView> = PublishSubject.create()
    val isAccountBlocked = BehaviorSubject.create<Boolean>()
    // endregion

    private val mapState = MapStateDirector(
        this.locationModel,
        this.serviceRegionModel,
        this.driveModel,
        rentalModel,
        this.rideModel,
        androidModel,
        androidModel.getMapPadding()
    )

    // Handle the output of the map state
    val markers: Observable<MarkerAction> = mapState.markers
    /**
     * Director subjects exposed read-only; whichever stage is current emits into them, so the view
     * subscribes once.
     */
    val camera: Observable<CameraAction> = mapState.camera
    val lines: Observable<LineAction> = mapState.lines
    val boundaries: Observable<BoundaryAction> = mapState.boundaries
    val filterVisibility: Observable<Int> = mapState.filterVisibility
    private var analyticsScreenName: String? = null

    /**
     * Overwritten by each rideEtaText emission and read by onRideClicked; it starts true so the
     * ride screen opens before any ETA arrives.
     */
    private var rideInService = true
    /**
     * False after an OutOfServiceRegion ETA; checkRideState reads it on attach.
     */
    private var dstInsideRide = true
    /**
     * ETA base from the last ride ETA of type EtaOnly or EtaAndRoute, else -1; lastWalkTime holds
     * the same for drive ETAs.
     */
    private var lastPickupTime: Int = -1
    private var lastWalkTime: Int = -1
    /**
     * Until the splash has been hidden once, onAttach does not prompt for location; saved and
     * restored with the state bundle.
     */
    private var splashHidden = false
    /**
     * Set by onUserMapGesture and cleared by the next onCameraIdle, which then logs a camera
     * analytics event.
     */
    private var userMovingMap: Boolean = false

    /**
     * True while a permission request is pending, so onAttach does not start another.
     */
    private var locationRequestInFlight = false
    private var isDriverAvailable = true
    /**
     * Until onMapLoaded, onAttach skips map setup and onRestoreState keeps its bundle in
     * restoreBundle for onMapLoaded to replay.
     */
    private var isMapLoaded = false
    private var restoreBundle: Bundle? = null
    /**
     * Keeps registration single: register and unregister each act only when this flag allows.
     */
    private var locationReceiverRegistered = false

    /**
     * On a location-provider change, re-runs updateLocationSettings so the map and warnings follow
     * the new settings.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                updateLocationSettings()
            }
        }
    }

    /**
     * Platform rationale flag for fine location, used to choose between showing the allow button
     * and asking directly.
     */
    private fun shouldShowLocationRationale(): Boolean =
        androidModel.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Runs on each attach. Login and blocked flags are pushed first. The location prompt waits
     * until the splash has been hidden and no request is pending. Map setup runs here only if the
     * map already loaded; otherwise onMapLoaded does it. Outage and resume subscriptions go into
     * the disposables.
     */
    override fun onAttach() {
        super.onAttach()
        enableScheduledRide.onNext(authModel.isLoggedIn())
        isAccountBlocked.onNext(customerModel.accountStatus == AccountState.BLOCKED)
        if (!locationRequestInFlight && splashHidden) makeLocationRequestIfNeeded() // Do this only after splash has been hidden once
        if(isMapLoaded) {
            updateLocationSettings()
            mapState.onAttach()
        }
        // Re-sends the out-of-area ride state when the last ride ETA had the destination outside
        // the region.
        checkRideState()
        observeMarketingMessages()

        // outage region
        val subscribeOutageRegion = customerModel
            .getObservableOutageBannerStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { show ->
                   setVisibilityOutageBanner(show)
                },
                { error ->
                    Log.e(this::class.qualifiedName, error.localizedMessage)
                }
            )
        // end outage region

        // resume region
        val resumeDisposable = androidModel.resumeObserver()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Only a true resume value refreshes the auth token.
                if (it) {
                    handler.updateAuthToken()
                }
            }
        // end resume region

        this.addDisposables(subscribeOutageRegion, resumeDisposable)
    }

    /**
     * One fixed tag is used for show and hide, so hiding targets the banner that showing added.
     * The banner has no action and an empty callback.
     */
    private fun setVisibilityOutageBanner(visible: Boolean){
        if (visible) {
            val bannerData = BannerData(
                message = androidModel.getString(R.string.general_service_outage),
                action = null,
                callback = {
                    // ignored
                },
                iconRes = R.drawable.ic_notification_warning
            )

            androidModel.showBannerItem("com.dorbetix.dorbetix.BANNER_TAG.OUTAGE", bannerData)
        } else {
            androidModel.hideBannerItem("com.dorbetix.dorbetix.BANNER_TAG.OUTAGE")
        }
    }

    /**
     * The stage is finished before the receiver is unregistered and the base detach runs.
     */
    override fun onDetach() {
        mapState.onDetach()
        unregisterLocationReceiver()
        super.onDetach()
    }

    /**
     * Stores the state machine state and splashHidden.
     */
    override fun onSaveState(outState: Bundle) {
        mapState.onSaveState(outState)

        outState.putBoolean("splashHidden", this.splashHidden)
    }

    /**
     * Applied only once the map has loaded; earlier, the bundle is kept and onMapLoaded calls back
     * here. Clearing restoreBundle after applying stops it being replayed again.
     */
    override fun onRestoreState(state: Bundle) {
        if (isMapLoaded) {
            mapState.onRestoreState(state)

            this.splashHidden = state.getBoolean("splashHidden")
            this.restoreBundle = null
        } else {
            restoreBundle = state
        }
    }

    /**
     * Marks the map ready and runs the setup onAttach skipped, then replays any restore that
     * arrived before the map loaded.
     */
    fun onMapLoaded() {
        isMapLoaded = true
        updateLocationSettings()
        mapState.onAttach()

        restoreBundle?.let {
            onRestoreState(it)
        }
    }

    /**
     * Calls action on the main thread with true only when the closest market has any service with
     * scheduledRentalSupported and the RESERVE_MOBILE toggle is on. A market with no services
     * gives false; on error action is not called and only a log is written.
     */
    fun isReservedEnabled(action: (Boolean) -> Unit) {
        val disposable = this.serviceRegionModel
            .getClosestMarket()
            .map { market -> market.services.any { it.scheduledRentalSupported } }
            .map { reserveSupported ->
                val reserveEnable = fToggle.isEnabled("RESERVE_MOBILE")
                reserveSupported && reserveEnable
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { action(it) },
                { error ->
                    Log.e(
                        this::class.simpleName ?: "Anonymous",
                        "There was an error retrieving the reserve status" + error.localizedMessage
                    )
                }
            )

        this.addDisposable(disposable)
    }

    /**
     * From now on onAttach may also prompt, and this call prompts right away if needed.
     */
    fun onSplashHidden() {
        splashHidden = true
        makeLocationRequestIfNeeded()
    }

    /**
     * Logs the swipe-close analytics event, then undoes one map step like onBack.
     */
    fun onBackFromRide() {
        this.analytics.onEvent(AnalyticsScreenName.RIDE_INITIAL_SCREEN.value, "swipe",
            "user", "screen_object_type" to "service_screen",
            "screen_object_name" to "close_ride"
        )

        mapState.onBack()
    }

    fun onBack() {
        mapState.onBack()
    }

    fun buildRide() {
        mapState.buildRide()
    }

    fun creatingRental() {
        mapState.creatingRental()
    }

    /**
     * Enters the car stage with auto-centering, then sends the rental event; from BROWSE_MARKET
     * this reaches RENTAL in two steps, since the rental event alone stops at SHOW_CAR.
     */
    fun startRental() {
        mapState.showCar(true)
        mapState.observeRental()
    }

    fun finishRental() {
        mapState.finishRental()
    }

    fun startTrip() {
        mapState.observeTrip()
    }

    /**
     * Reads the model's filters once and sends the same value to the stage and the view.
     */
    fun updateFilters() {
        val filters = driveModel.activeFilters
        mapState.updateFilters(filters)
        activeFilters.onNext(filters)
    }

    /**
     * Only a user-started move is logged. The zoom setter may switch stages, and visibleRegion and
     * the idle event then reach whichever stage is current.
     */
    fun onCameraIdle(zoom: Float, visibleRegion: VisibleRegion?) {
        if (userMovingMap) {
            userMovingMap = false

            val cameraChange = when {
                // Compares with the zoom kept from the last idle, e.g. 11.0 to 12.5 is zoom_in; a
                // change within 0.001 counts as drag_map.
                zoom - mapState.zoom > .001 -> "zoom_in"
                zoom - mapState.zoom < -.001 -> "zoom_out"
                else -> "drag_map"
            }

            AsyncMapEventTracker(rideModel, analytics).trackMapEvent(cameraChange)
        }

        mapState.zoom = zoom
        mapState.visibleRegion = visibleRegion

        mapState.onCameraIdle()
    }

    /**
     * Flags the move so the following onCameraIdle reports it.
     */
    fun onUserMapGesture() {
        userMovingMap = true
        mapState.onMapMoved()

        AsyncMapEventTracker(rideModel, analytics).trackMapEvent("map_view")
    }

    fun onCenterClicked() {
        AsyncMapEventTracker(rideModel, analytics).trackMapEvent("center_map")

        mapState.onCenterClicked()
    }

    fun onMenuClicked() {
        AsyncMapEventTracker(rideModel, analytics).trackMapEvent("menu")

        handler.showNavigation()
    }

    fun onScheduleRideClicked() {
        analyticsScreenName = AnalyticsScreenName.RIDE_INITIAL_SCREEN.value
        this.analytics.onClick(PresenterKey.MAP.analyticsName, "scheduled_ride")

        handler.scheduleRide()
    }

    fun onDestinationClicked() {
        handler.onDestinationClicked()
    }

    /**
     * Animates to the region at zoom 12; since 12 is at least 10, the idle that follows lets
     * determineState move from the service overview to the market.
     */
    fun onServiceRegionClicked(latLng: LatLng) {
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, SERVICE_REGION_SHOWN_ZOOM)
        mapState.camera.onNext(Animate(cameraUpdate))
    }

    /**
     * Unknown tags do nothing. enable asks for location settings and then requests permission too
     * if still needed; allow requests permission directly; settings opens the app details screen.
     */
    fun onDialogActionTapped(tag: String) {
        when (tag) {
            "enable" -> {
                locationModel.promptToEnableLocationIfNeeded()
                makeLocationRequestIfNeeded()
            }

            "allow" -> {
                makeLocationRequest()
            }

            "settings" -> {
                openAndroidSettingsForApp()
            }
        }
    }

    /**
     * FTUE screens take priority and return early, so no analytics event is sent then. Otherwise
     * the flags from the last ride ETA decide: after EtaOutOfServiceHours the operating schedule
     * shows, after EtaNoDrivers the no-drivers screen shows, and any other type opens the ride
     * screen.
     */
    fun onRideClicked() {
        when {
            !authModel.isLoggedIn() && !customerModel.hasSeenUARideFtue() -> {
                handler.onShowRideFtue(false)
                return
            }

            authModel.isLoggedIn() && !customerModel.hasSeenRideFtue() -> {
                handler.onShowRideFtue(true)
                return
            }
        }

        when {
            rideInService -> {
                if(isDriverAvailable) {
                    handler.onShowRide()
                } else {
                    handler.showNoDriversAvailable()
                }
            }
            else -> handler.showRideOperatingSchedule()
        }

        analytics.onEvent(AnalyticsScreenName.RIDE_INITIAL_SCREEN.value, "get a ride")
    }

    /**
     * Selects the car nearest the last location with auto-center on. If no car is found the Maybe
     * completes empty and nothing is selected.
     */
    fun onDriveClicked() {
        locationModel
            .getLastLocation()
            .flatMapMaybe { driveModel.getClosestCar(it.latitude, it.longitude) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onCarClicked(it, true) },
                { it.log(this::class.simpleName ?: "Anonymous", "driveClicked") }
            )
    }

    /**
     * handleBack runs only when a car stage was current and was undone.
     */
    fun deselectCar() {
        when {
            mapState.deselectCar() -> handleBack()
        }
    }

    /**
     * Ghosted cars are ignored. Without location access a dialog is requested and the car is not
     * selected.
     */
    fun onCarClicked(car: DriveCar, autoCenter: Boolean = false) {
        if (car.alt?.ghosted() == true) return

        Log.d(this::class.simpleName ?: "Anonymous", "clicked on car ${car.plate}")
        forter.trackActionTap(ForterAction.CHANGED_CAR)
        when {
            showDialogWhenNoLocationAccess() -> return
        }

        driveModel.setSelectedCar(car)
        mapState.showCar(autoCenter)

        // Only hasSeenUADriveFtue decides here, logged in or not; the login state is passed on to
        // the FTUE.
        when {
            customerModel.hasSeenUADriveFtue() -> handler.onShowDrive(car)
            else -> handler.onShowDriveFtue(authModel.isLoggedIn())
        }
    }

    fun showWebView(data: WebView) {
        showWebView.onNext(data)
    }

    /**
     * With permission and location on, starts the map and the service-region checks. Otherwise all
     * three service groups are hidden, a warning explains what is off and the map shows service
     * regions.
     */
    private fun updateLocationSettings() {
        val requestedPermission = locationModel.hasLocationPermission()
        val enabledLocationSettings = locationModel.isLocationEnabled()

        // Registered whenever permission is held, even with location off, so switching location on
        // later runs this method again.
        if (requestedPermission) registerLocationReceiver()
        when {
            requestedPermission && enabledLocationSettings -> {
                this.mapState.initMap()
                this.checkIfInServiceRegion()
            }
            else -> {
                showServiceButtonGroup.onNext(false)
                showScheduleGroup.onNext(false)
                showRideServiceGroup.onNext(false)

                makeWarning()
                mapState.showServiceRegions()

                // Self-assignment runs the zoom setter: waitForLocation is cleared and
                // determineState re-runs with the current zoom.
                mapState.zoom = mapState.zoom
            }
        }
    }

    private fun registerLocationReceiver() {
        if (!locationReceiverRegistered) {
            Log.i(this::class.simpleName ?: "Anonymous", "Registered location receiver")

            androidModel.registerReceiver(
                locationReceiver,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            )

            locationReceiverRegistered = true
        }
    }

    /**
     * Emits one Warning per call. With full access: Warning() inside a service region, else the
     * generic map text. Without permission: allow button if a rationale is due, settings button if
     * don't-ask is stored, else empty texts with a no-op action. With permission but location off:
     * enable button.
     */
    fun makeWarning(isServiceRegion: Boolean = false) {
        val hasPermission = locationModel.hasLocationPermission()
        val isLocationEnabled = locationModel.isLocationEnabled()
        var buttonText = ""
        var warningText = ""
        // getCity holds the stored don't-ask preference.
        val getCity = androidModel.getBooleanPref(DONT_ASK_LOCATION_KEY, false)

        var onButtonClicked: () -> Unit = {}

        when {
            hasPermission && isLocationEnabled -> {
                //Enabled location permissions and enabled location settings
                when {
                    isServiceRegion -> showWarning.onNext(Warning())
                    else -> showWarning.onNext(Warning(androidModel.getString(R.string.map_text_warning)))
                }
                return
            }

        !hasPermission -> when {
                shouldShowLocationRationale() -> {
                    warningText = androidModel.getString(R.string.map_location_not_permitted).plus(" ")
                    buttonText = androidModel.getString(R.string.map_location_allow_button)
                    onButtonClicked = { makeLocationRequest() }
                }
                getCity -> {
                    warningText = androidModel.getString(R.string.map_location_not_permitted).plus(" ")
                    buttonText = androidModel.getString(R.string.map_location_settings_button)
                    onButtonClicked = { openAndroidSettingsForApp() }
                }
            }
            // hasPermission is necessarily true here, since the branch above took every
            // no-permission case.
            !isLocationEnabled -> {

                when {
                    hasPermission -> {
                        warningText = androidModel.getString(R.string.map_location_not_enabled).plus(" ")
                        buttonText = androidModel.getString(R.string.map_location_enable_button)
                        onButtonClicked = { locationModel.promptToEnableLocationIfNeeded() }
                    }
                }
            }
        }

        // Example: no permission with a rationale due gives map_location_not_permitted, a space,
        // then the rationale text; empty texts stay empty.
        if (warningText.isNotEmpty()) warningText += androidModel.getString(R.string.map_location_rationale_text)

        this.showWarning.onNext(Warning(warningText, buttonText, onButtonClicked))
    }

    fun loginState(loggedIn: Boolean) {
        enableScheduledRide.onNext(loggedIn)
    }

    /**
     * For Home and Work, looks up the saved address, runs its text through autocomplete, converts
     * the first prediction with toAddress and inserts it.
     */
    fun getSavedAddresses() {
        val save: (AddressType) -> Unit = { addressType ->
            val disposable = customerModel
                .getSavedAddress(addressType)
                .flatMap { savedAddress -> locationModel.getAutocompletePredictions(savedAddress.toString()) }
                .flatMapMaybe { autocompletePredictions ->
                    if (autocompletePredictions.firstOrNull() != null)
                        // No predictions gives an empty Maybe, so nothing is inserted for that
                        // type.
                        Maybe.just(autocompletePredictions.first()) else Maybe.empty()
                }
                .map { it.toAddress(addressType) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { addressModel.insertAddress(it) },
                    { it.log(this::class.simpleName ?: "Anonymous") }
                )

            this.addDisposable(disposable)
        }

        // Each type runs in its own stream, so one failing does not stop the other.
        save(AddressType.Home)
        save(AddressType.Work)
    }

    /**
     * Runs two independent checks from the last location. Each retries through retryHandler and on
     * final failure falls back to false: outside both radii, or no ride service. Both
     * subscriptions are kept in the disposables.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun checkIfInServiceRegion() {
        // Pairs the general and ride radius results from one location.
        data class GeneralAndRideServiceRadius(val general: Boolean, val ride: Boolean)

        val generalServiceRequest = locationModel
            .getLastLocation()
            .flatMap { latLng ->
                Single.zip(
                    this.serviceRegionModel.isInServiceRadius(latLng.toLatLng()),
                    this.serviceRegionModel.isInServiceRadius(latLng.toLatLng(), ServiceType.Ride),
                    BiFunction<Boolean, Boolean, GeneralAndRideServiceRadius> { gsr, rsr ->
                        GeneralAndRideServiceRadius(gsr, rsr)
                    }
                )
            }
            .retryWhen { it.retryHandler(3, 1) }
            .onErrorReturn { GeneralAndRideServiceRadius(false, false) }
            .subscribe { serviceRadius ->
                if (serviceRadius.general) {
                    // Only a general-radius hit moves the map to the market; the warning and
                    // groups update either way.
                    mapState.showMarket()
                }

                makeWarning(serviceRadius.general)
                showServiceButtonGroup.onNext(serviceRadius.general)
                showScheduleGroup.onNext(serviceRadius.general)

                // Inside the general radius the plain destination hint, outside it the schedule
                // hint.
                destinationInputHint.onNext(
                    when (serviceRadius.general) {
                        true -> R.string.service_input_destination
                        else -> R.string.service_input_destination_schedule
                    }
                )
                Log.v(
                    this::class.simpleName ?: "Anonymous",
                    "serviceRadius general: ${serviceRadius.general} ride: ${serviceRadius.ride}"
                )
            }

        val rideRequest = locationModel
            .getLastLocation()
            .flatMap { serviceRegionModel.getClosestMarket(it.toLatLng()) }
            .map { market ->
                val services = market.services.asSequence()
                    .filter { it.type == ServiceType.Ride.value }
                    .filter { it.enabled }
                    .toList()

                // True when the closest market has at least one enabled Ride service.
                services.isNotEmpty()
            }
            .retryWhen { it.retryHandler(3, 1) }
            .onErrorReturn { false }
            .subscribe { serviceRadius ->
                showRideServiceGroup.onNext(serviceRadius)
            }

        this.addDisposables(generalServiceRequest, rideRequest)
    }

    /**
     * Maps each drive ETA to a label and records lastWalkTime. EtaOnly gives the drive ETA text,
     * EtaAndRoute a clock time from getTimePlusHours, EtaError an empty string, and any other type
     * the no-car-selected text.
     */
    private fun driveEtaText(): Observable<String> {
        return driveModel.observeEtaInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { etaInfo ->

                val eta = etaInfo.value
                lastWalkTime = when (etaInfo.type) {
                    in ETA_HAS_BASE -> etaInfo.base
                    else -> -1
                }

                when (etaInfo.type) {
                    EtaType.EtaOnly -> androidModel.getString(R.string.service_text_drive_eta, eta)
                    EtaType.EtaAndRoute -> androidModel.getString(R.string.service_button_text, getTimePlusHours(eta))
                    EtaType.EtaError -> ""
                    else -> androidModel.getString(R.string.service_drive_no_car_selected)
                }
            }
    }

    /**
     * Maps each ride ETA to the ride label and, as side effects, updates the ride flags and sends
     * a matching ServiceAreaBase on rideEnabled; every type but EtaNoSelectedCar sends one.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun rideEtaText(): Observable<String> {
        return rideModel.observeEtaInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { etaInfo ->

                val eta = etaInfo.value
                dstInsideRide = when (etaInfo.type) {
                    EtaType.OutOfServiceRegion -> false
                    else -> true
                }

                lastPickupTime = when (etaInfo.type) {
                    in ETA_HAS_BASE -> etaInfo.base
                    else -> -1
                }

                // Example: EtaNoDrivers leaves rideInService true and sets isDriverAvailable
                // false; EtaOutOfServiceHours sets both false. onRideClicked reads these.
                this.rideInService = etaInfo.type != EtaType.EtaOutOfServiceHours
                this.isDriverAvailable = rideInService && etaInfo.type != EtaType.EtaNoDrivers

                // False only for OutOfServiceRegion; passed as the second argument of each area
                // value.
                val dropOffPoint = etaInfo.type != EtaType.OutOfServiceRegion

                when (etaInfo.type) {
                    EtaType.EtaOnly -> {
                        rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_text_ride_eta, eta!!), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_text_ride_eta, eta!!)

                    }
                    EtaType.EtaAndRoute -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_button_text, getTimePlusHours(eta!!)), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_button_text, getTimePlusHours(eta))
                    }
                    EtaType.EtaLoggedOut -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_text_ride_signin), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_text_ride_signin)
                    }
                    EtaType.EtaOutOfServiceHours -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_text_ride_out_of_service, etaInfo.startTime), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_text_ride_out_of_service, etaInfo.startTime)
                    }
                    EtaType.EtaNoDrivers -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_text_ride_noeta), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_text_ride_noeta)
                    }
                    EtaType.EtaError -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.service_ride_none), dropOffPoint)
                        )

                        androidModel.getString(R.string.service_ride_none)
                    }
                    EtaType.OutOfServiceRegion -> {
                        this.rideEnabled.onNext(InsideArea(
                            androidModel.getString(R.string.ride_button_destination_outside_service_area), dropOffPoint)
                        )

                        androidModel.getString(R.string.ride_button_destination_outside_service_area)
                    }
                    // Pickup and drop-off area failures get their own subtypes; the other types
                    // send InsideArea.
                    EtaType.OutOfPickupArea -> {
                        this.rideEnabled.onNext(PickupOutOfPickUpArea(
                            androidModel.getString(R.string.ride_button_outside_pickup_area), dropOffPoint)
                        )

                        androidModel.getString(R.string.ride_button_outside_pickup_area)
                    }
                    EtaType.OutOfDropOffArea -> {
                        this.rideEnabled.onNext(DestinationOutOfDropOffArea(
                            androidModel.getString(R.string.ride_button_destination_outside_service_area),dropOffPoint)
                        )

                        androidModel.getString(R.string.ride_button_destination_outside_service_area)
                    }
                    // No rideEnabled value and an empty label.
                    EtaType.EtaNoSelectedCar -> ""
                }
            }
    }

    /**
     * Adds the argument as minutes to now and formats it as h:mma in lower case, e.g. 3:05 PM plus
     * 20 gives 3:25pm in an English locale.
     */
    private fun getTimePlusHours(hours: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, hours)
        val simpleDate = SimpleDateFormat("h:mma", Locale.getDefault())

        return simpleDate.format(cal.time).lowercase(Locale.getDefault())
    }

    /**
     * Asks only when permission is not held, no rationale is due and don't-ask is not stored; in
     * those other cases the warning button leads the user instead.
     */
    fun makeLocationRequestIfNeeded() {
        when {
            locationModel.hasLocationPermission() -> return
            shouldShowLocationRationale() -> return
            androidModel.getBooleanPref(DONT_ASK_LOCATION_KEY, false) -> return
        }

        makeLocationRequest()
    }

    /**
     * Every result clears locationRequestInFlight. A retry exception re-issues the request, an
     * abort is ignored and other errors are logged.
     */
    private fun makeLocationRequest() {
        locationRequestInFlight = true
        androidModel.requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(
                {
                    locationRequestInFlight = false
                    // Don't-ask is stored true only when permission was denied and no rationale is
                    // due afterwards, as after a permanent denial.
                    androidModel.putBooleanPref(DONT_ASK_LOCATION_KEY, !it && !shouldShowLocationRationale())
                    // The warning is refreshed on every result, granted or not.
                    makeWarning()

                    when {
                        it -> {
                            forter.onEnableLocation()

                            updateLocationSettings()
                        }
                    }
                },
                {
                    locationRequestInFlight = false
                    if (it is PermissionRequestRetryException) makeLocationRequest()
                    else if (it !is PermissionRequestAbortException) {
                        Log.e(this::class.simpleName ?: "Anonymous", "Request permission failed")
                    }
                }
            )
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant permissions.
     */
    private fun openAndroidSettingsForApp() {
        Intent().apply {
            action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", androidModel.getPackageName(), null)
            // NEW_TASK is required to start an activity from a non-activity context; the other
            // flags keep the screen out of history and recents.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            androidModel.startActivity(this)
        }
    }

    /**
     * Returns false only with both permission and location on; otherwise requests a dialog and
     * returns true. Permission with location off gives enable; no permission gives settings if
     * don't-ask is stored, else allow.
     */
    private fun showDialogWhenNoLocationAccess(): Boolean {
        val requestedPermission = locationModel.hasLocationPermission()
        val enabledLocationSettings = locationModel.isLocationEnabled()

        when {
            requestedPermission && enabledLocationSettings -> return false

            // Permission granted but location settings disabled
            requestedPermission && !enabledLocationSettings -> {
                this.showNoLocationDialog.onNext("enable")
            }
            !requestedPermission -> {
                val dontAsk = androidModel.getBooleanPref(DONT_ASK_LOCATION_KEY, false)
                if (dontAsk) {
                    this.showNoLocationDialog.onNext("settings")
                } else {
                    this.showNoLocationDialog.onNext("allow")
                }
            }
        }

        return true
    }

    private fun unregisterLocationReceiver() {
        if (locationReceiverRegistered) {
            Log.i(this::class.simpleName ?: "Anonymous", "Unregistered location receiver")

            androidModel.unregisterReceiver(locationReceiver)
            locationReceiverRegistered = false
        }
    }

    /**
     * Only the out-of-area case is re-sent; otherwise rideEnabled keeps its replayed value.
     */
    private fun checkRideState() {
        when {
            !dstInsideRide -> rideEnabled.onNext(DestinationOutOfDropOffArea(androidModel.getString(R.string.ride_button_destination_outside_service_area)))
        }
    }

    /**
     * Takes one last location, then listens to broadcasts there and forwards only WebView payloads
     * to showWebView on the main thread.
     */
    private fun observeMarketingMessages() {
        val subscription = locationModel
            .getLastLocation()
            .flatMapObservable { customerModel.observeBroadcasts(it.toLatLng()).filter { data -> data is WebView }.map { data -> data as WebView } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showWebView.onNext(it) },
                { it.log(this::class.simpleName ?: "Anonymous","error listening to broadcast channel") }
            )

        this.addDisposables(subscription)
    }

    fun onEditDropoffLocation() {
        handler.onEnterDropoffLocation()
    }

    fun onEditPickupLocation() {
        handler.onEnterPickupLocation()
    }

    /**
     * Sends a new build-ride event so the ride build stage is entered again.
     */
    fun updateRideEta() = mapState.updateRideState()

    fun signOut() = handler.signOut()

    fun startReservationFlow() = handler.startReservationWorkflow()

    companion object {
        private const val SERVICE_REGION_SHOWN_ZOOM = 12.0f
        // ETA types whose base is recorded in lastPickupTime and lastWalkTime.
        private val ETA_HAS_BASE = listOf(EtaType.EtaOnly, EtaType.EtaAndRoute)

        // Preference key shared by the permission request, warning and dialog logic.
        private const val DONT_ASK_LOCATION_KEY = "map_location_permission_dont_ask"
    }
}
