/*
 * Runs the main map screen: it owns a Google Maps view, forwards lifecycle calls to it, and draws
 * what the presenter's Rx streams emit, such as markers, route lines, service-area boundaries,
 * camera moves, price and ETA labels, warnings and dialogs. Map callbacks (ready, loaded, camera
 * idle, gestures, marker and map taps) and button clicks go the other way as presenter calls.
 * Drawn objects are tracked by key in the markers and lines maps and in the two polygon fields, so
 * later actions can update or remove them. All four are dropped in onDestroyView together with the
 * GoogleMap.
 */
package com.dorbetix.dorbetix.ui.main.newmap

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.Controller
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.ActionDialog
import com.dorbetix.dorbetix.ui.custom.BlockedDialog
import com.dorbetix.dorbetix.ui.custom.FilterButton
import com.dorbetix.dorbetix.ui.custom.InfoWindowAdapter
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.ui.custom.MarketingDialog
import com.dorbetix.dorbetix.workflows.main.newmap.Add
import com.dorbetix.dorbetix.workflows.main.newmap.AddAll
import com.dorbetix.dorbetix.workflows.main.newmap.AddBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.Animate
import com.dorbetix.dorbetix.workflows.main.newmap.Boundaries
import com.dorbetix.dorbetix.workflows.main.newmap.CameraAction
import com.dorbetix.dorbetix.workflows.main.newmap.Clear
import com.dorbetix.dorbetix.workflows.main.newmap.ClearBoundary
import com.dorbetix.dorbetix.workflows.main.newmap.ClearLines
import com.dorbetix.dorbetix.workflows.main.newmap.DestinationOutOfDropOffArea
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCar
import com.dorbetix.dorbetix.workflows.main.newmap.InsideArea
import com.dorbetix.dorbetix.workflows.main.newmap.LineAction
import com.dorbetix.dorbetix.workflows.main.newmap.MapPresenter
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerAction
import com.dorbetix.dorbetix.workflows.main.newmap.MarkerData
import com.dorbetix.dorbetix.workflows.main.newmap.Move
import com.dorbetix.dorbetix.workflows.main.newmap.PickupLocation
import com.dorbetix.dorbetix.workflows.main.newmap.PickupOutOfPickUpArea
import com.dorbetix.dorbetix.workflows.main.newmap.PolylineData
import com.dorbetix.dorbetix.workflows.main.newmap.Remove
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveAll
import com.dorbetix.dorbetix.workflows.main.newmap.RemoveLine
import com.dorbetix.dorbetix.workflows.main.newmap.SelectedCar
import com.dorbetix.dorbetix.workflows.main.newmap.ServiceAreaBase
import com.dorbetix.dorbetix.workflows.main.newmap.ServiceRegion
import com.dorbetix.dorbetix.workflows.main.newmap.Update
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateAll
import com.dorbetix.dorbetix.workflows.main.newmap.UpdateLine
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.dorbetix.workflows.main.newmap.Warning

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.view_map.view.*

private const val DIALOG_ACCOUNT_BLOCKED = "DIALOG_ACCOUNT_BLOCKED"
private const val DIALOG_MARKETING = "DIALOG_MARKETING"
private const val MARKETING_LINK = "MARKETING_LINK"


class MapView :
    DialogHostView<MapPresenter>(),
    GoogleMap.OnCameraIdleListener,
    OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapLoadedCallback,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnMapClickListener {

    /**
     * Set in onMapReady and cleared in onDestroyView; an addMarker made while it is null records
     * nothing, so a later Update for that key adds the marker afresh.
     */
    private var googleMap: GoogleMap? = null
    private lateinit var map: com.google.android.gms.maps.MapView
    private lateinit var center: View
    private lateinit var drive: View
    private lateinit var ride: View
    private lateinit var driveSchedule: View
    private lateinit var filter: View
    private lateinit var menu: View
    /**
     * World-covering shade whose holes are the service areas; built on the first AddBoundary and
     * reused until clearBoundaryPolygon nulls it.
     */
    private var boundariesPolygon: Polygon? = null
    /**
     * Green drop-off areas (input polygons with zIndex 1) drawn by the last AddBoundary; the whole
     * list is replaced on each one.
     */
    private var dropoffPolygons: List<Polygon>? = null
    /**
     * Latest ride ETA text, or the account-blocked text; not shown directly but used as the ride
     * footer by rideEnabled(ServiceAreaBase) when the area is enabled and has no footer of its
     * own.
     */
    private var rideFooter: String? = null
    /**
     * Markers on the map keyed by MarkerData.key, each tagged with the MarkerData it was drawn
     * from so updateMarker can compare old and new data.
     */
    private val markers: MutableMap<String, Marker> = LinkedHashMap()
    /**
     * Route polylines keyed by PolylineData.key; a key holds at most one line because updateLine
     * removes before adding.
     */
    private val lines: MutableMap<String, Polyline> = LinkedHashMap()

    private lateinit var destinationInput: EditText

    init {
        // Conductor keeps this view while detached, so onCreateView and the map setup in it are
        // not repeated on reattach; only onAttach runs again.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    /**
     * Inflates the layout, wires button clicks to the presenter and starts the Google Map: the
     * MapView must get onCreate with the saved state, and getMapAsync later calls onMapReady.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_map, container, false)

        view.destinationInput.setOnClickListener {
            presenter.onDestinationClicked()
        }
        view.rideSchedule.setOnClickListener { presenter.onScheduleRideClicked() }
        driveSchedule = view.driveSchedule
        driveSchedule.setOnClickListener { startReservationFlow() }
        filter = view.filter
        filter.setOnClickListener { presenter.handler.onFilterClicked() }
        center = view.recenter
        map = view.mapView
        map.getMapAsync(this)
        map.onCreate(savedViewState)
        menu = view.menu
        menu.setOnClickListener { presenter.onMenuClicked() }
        drive = view.driveBackground
        drive.setOnClickListener { presenter.onDriveClicked() }
        ride = view.rideBackground
        ride.setOnClickListener { presenter.onRideClicked() }
        destinationInput = view.findViewById(com.dorbetix.carsharing.R.id.destinationInput)

        // Puts the route icon at the start of the destination field; the other three sides stay
        // empty.
        destinationInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_route, 0, 0, 0)

        return view
    }
    @SuppressLint("SupportAnnotationUsage")
    override fun onCreateDialog(tag: String, savedDialogState: Bundle?): Dialog {
        var title = R.string.map_location_not_permitted_dialog
        var button = 0
        when (tag) {
            Tags.DIALOG_ENABLE_LOCATION -> {
                title = R.string.map_location_not_enabled_dialog
                button = R.string.map_location_enable_button
            }
            Tags.DIALOG_ALLOW_LOCATION -> button = R.string.map_location_allow_button
            Tags.DIALOG_DENIED_LOCATION -> button = R.string.map_location_settings_button
            Tags.DIALOG_MARKETING -> {
                // The link comes from the Bundle built in the showWebView subscription under the
                // same key, so this tag must be shown with that bundle.
                val link = savedDialogState!!.getString(DIALOG_MARKETING_LINK)

                return MarketingDialog(activity, link)
            }
            Tags.DIALOG_ACCOUNT_BLOCKED -> {
                // The blocked-account dialog's only action signs the user out.
                return BlockedDialog(activity) {
                    icon = R.drawable.ic_notification_warning
                    this.title = getString(R.string.dialog_title_account_blocked)
                    message = getString(R.string.account_blocked_detail)
                    actionText = getString(android.R.string.ok)
                    action = { presenter.signOut() }
                }
            }
        }

        return ActionDialog(activity) {
            this.title = getString(title)
            actionText = getString(button)
            action = { presenter.onDialogActionTapped(tag) }
        }
    }

    override fun onAttach(view: View) {
        // The map view needs the host's lifecycle forwarded by hand: resume on attach, pause on
        // detach, destroy with the view.
        map.onResume()
        // This runs on every attach, so the presenter streams are subscribed again each time the
        // view reattaches; before the presenter attaches, so that what it sends while attaching
        // (the camera on the member, the service areas) reaches the map.
        subscriptions()
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        map.onPause()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        map.onDestroy()
        // The GoogleMap and every Marker, Polyline and Polygon belong to the destroyed map view,
        // so only the references are dropped; a new view gets a new map through getMapAsync.
        googleMap = null
        markers.clear()
        lines.clear()
        boundariesPolygon = null
        dropoffPolygons = null
        super.onDestroyView(view)
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        // Stores the map's own state in the bundle that onCreateView later passes to map.onCreate.
        map.onSaveInstanceState(outState)
    }

    /**
     * Runs once the map is available; the map listeners are registered here, and the recenter
     * button only responds from this point.
     */
    override fun onMapReady(map: GoogleMap) {
        map.isBuildingsEnabled = false
        map.setOnMarkerClickListener(this)
        googleMap = map
        styleMapCompass()
        map.setOnCameraIdleListener(this)
        map.setOnCameraMoveStartedListener(this)
        map.setOnMapLoadedCallback(this)
        map.setOnMapClickListener(this)
        map.setInfoWindowAdapter(InfoWindowAdapter(this.map.context))

        center.setOnClickListener { presenter.onCenterClicked() }

        // Reports the initial zoom and visible region at once, so the presenter does not wait for
        // the first camera movement.
        onCameraIdle()
    }

    override fun onMapLoaded() = presenter.onMapLoaded()

    /**
     * Routes a marker tap by the MarkerData type in its tag: cars and service regions go to the
     * presenter with their data, a user-location marker opens its info window only when it has a
     * title, a pickup marker goes to the handler, and other tags do nothing.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val tag = marker.tag
        when {
            tag is DriveCar ->
                presenter.onCarClicked(tag.car)
            tag is ServiceRegion ->
                presenter.onServiceRegionClicked(tag.latLng)
            tag is UserLocation ->
                if (marker.title != null && marker.title.isNotEmpty()) {
                    marker.showInfoWindow()
                }
            tag is PickupLocation ->
                presenter.handler.onPickupMarkerClicked()
        }
        // Returning true consumes the tap, so the map skips its default move-to-marker and
        // info-window behaviour.
        return true
    }

    override fun onCameraIdle() {
        // Before onMapReady the presenter receives zoom -1 and a null region.
        val zoom = googleMap?.cameraPosition?.zoom ?: -1F
        val bounds = googleMap?.projection?.visibleRegion

        presenter.onCameraIdle(zoom, bounds)
    }

    /**
     * Only user gestures are reported, so camera moves started by the app's own Move and Animate
     * actions do not look like the user panning.
     */
    override fun onCameraMoveStarted(reason: Int) = when (reason) {
        GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> presenter.onUserMapGesture()
        else -> {
        } }
    /**
     * Any tap on empty map clears the selected car; marker taps are consumed by onMarkerClick and
     * do not reach here.
     */
    override fun onMapClick(latLng: LatLng?) {
        presenter.deselectCar()
    }

    /**
     * Subscribes the presenter streams this view reacts to, most observed on the main thread
     * before they touch views or the map, and collects the disposables through addDisposables.
     */
    private fun subscriptions() {

        addDisposables(
            presenter.showServiceButtonGroup
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { serviceButtonVisibility(it) },
            presenter.showWarning
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showWarning(it) },
            presenter.showNoLocationDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDialog(it.isNotEmpty(), it) },
            presenter.enableScheduledRide
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // When no view exists, view is null and the call does nothing.
                    view?.findViewById<ImageView>(R.id.rideSchedule)?.isEnabled = it
                },
            presenter.showScheduleGroup
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view?.findViewById<AppCompatEditText>(R.id.destinationInput)?.visibleOrGone(it) },
            presenter.showRideServiceGroup
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { rideServiceGroupVisibility(it) },
            presenter.rideEta
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The ETA is only stored; it reaches the screen through
                    // rideEnabled(ServiceAreaBase) as the ride footer.
                    rideFooter = it
                }, { it.log(this::class.simpleName ?: "Anonymous") }),
            presenter.driveEta
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.findViewById<TextView>(R.id.driveFooter)?.text = it
                }, { it.log(this::class.simpleName ?: "Anonymous") }),
            presenter.rideEstimate
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // An empty estimate changes nothing; a present one shows the price, currency
                    // and estimate label, enables the ride group and writes the value's
                    // toString().
                    it.ifPresent {
                        view?.findViewById<TextView>(R.id.rideDollar)?.visible()
                        view?.findViewById<AppCompatTextView>(R.id.ridePrice)?.visible()
                        view?.findViewById<TextView>(R.id.rideEstText)?.visible()
                        rideEnabled(true)
                        view?.findViewById<AppCompatTextView>(R.id.ridePrice)?.text = it.toString()
                    }
                }, DriverEtaErrorLogger),
            presenter.destinationInputHint
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { destinationInput.hint = getString(it) },
            presenter.markers
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleMarkerAction(it) },
            presenter.camera
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleCameraAction(it) },
            presenter.lines
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleLineAction(it) },
            presenter.routeDetails
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Shows the destination's toString(), or clears the field when the route has
                    // no destination.
                    if (it.dst != null) {
                        destinationInput.setText(it.dst.toString())
                    } else {
                        destinationInput.setText("")
                    }
                },
            presenter.driveEstimate
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Unlike the ride estimate, an absent drive estimate hides the price views and
                    // blanks the price text.
                    view?.findViewById<AppCompatTextView>(R.id.drivePrice)?.visibleOrGone(it.isPresent)
                    view?.findViewById<TextView>(R.id.driveDollar)?.visibleOrGone(it.isPresent)
                    view?.findViewById<TextView>(R.id.driveEstText)?.visibleOrGone(it.isPresent)
                    view?.findViewById<AppCompatTextView>(R.id.drivePrice)?.text =
                        if (it.isPresent) it.valueOrNull.toString() else ""
                },
            presenter.boundaries
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // AddBoundary draws or redraws the shaded areas; ClearBoundary removes them
                    // all.
                    when (it) {
                        is AddBoundary -> addBoundaryPolygon(it.boundaries)
                        is ClearBoundary -> clearBoundaryPolygon()
                    }
                },
            presenter.rideEnabled
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    rideEnabled(it)
                },
            presenter.filterVisibility
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The emitted value is assigned as-is to View.visibility, so the stream
                    // carries View visibility ints.
                    filter.visibility = it
                },
            presenter.activeFilters.subscribe {
                // Sets the count shown on the filter button from the active filters' amount.
                view?.findViewById<FilterButton>(R.id.filter)?.setFilters(it.amount)
            },
            presenter.showWebView
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Passes the URL in the dialog bundle; onCreateDialog reads it back under
                    // DIALOG_MARKETING_LINK.
                    showDialog(true, Tags.DIALOG_MARKETING, Bundle().apply {
                        putString(DIALOG_MARKETING_LINK, it.url)
                    })
                },
            presenter.isAccountBlocked
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only true acts: the dialog is shown and the ride footer text is replaced; a
                    // later false undoes neither.
                    if (it) {
                        showDialog(true, Tags.DIALOG_ACCOUNT_BLOCKED)
                        rideFooter = getString(R.string.account_blocked)
                    }
                }
        )
        // A callback registration rather than an Rx stream, so it is not in the disposables list;
        // it is made again on every attach.
        presenter.isReservedEnabled {
            reserveServiceVisibility(it)
        }
    }

    private fun styleMapCompass() {
        // Finds the map's compass view by tag and moves it to the bottom end corner; if no such
        // view is found the layout is left alone.
        val compass = map.findViewWithTag<View>("GoogleMapCompass")
        compass?.let {
            // The cast expects the compass to sit in a RelativeLayout; the top and start rules are
            // removed so they do not compete with bottom and end.
            val rlp = it.layoutParams as RelativeLayout.LayoutParams

            // position on bottom end
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            rlp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_START)
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            // With no resources the margins fall back to 0.
            rlp.bottomMargin = resources?.getDimensionPixelOffset(R.dimen.margin_2x) ?: 0
            rlp.marginEnd = resources?.getDimensionPixelOffset(R.dimen.margin_2x) ?: 0
        }
    }

    /**
     * An empty message hides both the text and the button; otherwise the text is shown and the
     * button appears only when it has text of its own, running the warning's callback on tap.
     */
    private fun showWarning(warning: Warning) {
        val visible = warning.message.isNotEmpty()
        view?.findViewById<TextView>(R.id.warningText)?.visibleOrGone(visible)

        if (visible) {
            view?.findViewById<TextView>(R.id.warningText)?.text = warning.message
            view?.findViewById<LinkButton>(R.id.warningButton)?.text = warning.button
            view?.findViewById<LinkButton>(R.id.warningButton)?.setOnClickListener { warning.callback.invoke() }
            view?.findViewById<LinkButton>(R.id.warningButton)?.visibleOrGone(warning.button.isNotEmpty())
        } else {
            view?.findViewById<LinkButton>(R.id.warningButton)?.visibleOrGone(false)
        }
    }

    private fun serviceButtonVisibility(visible: Boolean) {
        // Price views need both the group visible and a drive estimate shown, e.g. visible=true
        // with no estimate shows the drive button without a price.
        val enabled = presenter.driveEstimateShown && visible

        view?.findViewById<AppCompatEditText>(R.id.destinationInput)?.visibleOrGone(visible)
        view?.findViewById<View>(R.id.driveBackground)?.visibleOrGone(visible)
        view?.findViewById<ImageView>(R.id.driveIcon)?.visibleOrGone(visible)
        view?.findViewById<TextView>(R.id.driveHeader)?.visibleOrGone(visible)
        view?.findViewById<TextView>(R.id.driveFooter)?.visibleOrGone(visible)
        view?.findViewById<TextView>(R.id.driveDollar)?.visibleOrGone(enabled)
        view?.findViewById<AppCompatTextView>(R.id.drivePrice)?.visibleOrGone(enabled)
        view?.findViewById<TextView>(R.id.driveEstText)?.visibleOrGone(enabled)
    }

    private fun reserveServiceVisibility(visible: Boolean) {
        // Shows or hides the schedule-drive button as reported by presenter.isReservedEnabled.
        driveSchedule.visibleOrGone(visible)
    }

    private fun rideServiceGroupVisibility(visible: Boolean) {
        // Same rule as the drive group: the price views follow rideEstimateShown and visibility
        // together, while the schedule button follows visibility alone.
        val enabled = presenter.rideEstimateShown && visible

        view?.findViewById<View>(R.id.rideBackground)?.visibleOrGone(visible)
        view?.findViewById<ImageView>(R.id.rideIcon)?.visibleOrGone(visible)
        view?.findViewById<TextView>(R.id.rideHeader)?.visibleOrGone(visible)
        view?.findViewById<TextView>(R.id.rideFooter)?.visibleOrGone(visible)
        view?.findViewById<AppCompatTextView>(R.id.ridePrice)?.visibleOrGone(enabled)
        view?.findViewById<TextView>(R.id.rideDollar)?.visibleOrGone(enabled)
        view?.findViewById<TextView>(R.id.rideEstText)?.visibleOrGone(enabled)
        view?.findViewById<ImageView>(R.id.rideSchedule)?.visibleOrGone(visible)
    }
    /**
     * Enables or disables every view in the ride group as one unit.
     */
    private fun rideEnabled(enabled: Boolean) {
        view?.findViewById<View>(R.id.rideBackground)?.isEnabled = enabled
        view?.findViewById<ImageView>(R.id.rideIcon)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.rideHeader)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.rideFooter)?.isEnabled = enabled
        view?.findViewById<AppCompatTextView>(R.id.ridePrice)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.rideDollar)?.isEnabled = enabled
        view?.findViewById<TextView>(R.id.rideEstText)?.isEnabled = enabled
    }

    /**
     * Sets the ride group's enabled state, its tap action and its footer from the area type. A
     * drop-off or pickup outside its area makes the tap edit that location; any other type starts
     * a ride.
     */
    private fun rideEnabled(type: ServiceAreaBase) {
        rideEnabled(type.enabled)

        val disabledAreaRide = type is DestinationOutOfDropOffArea

        when {
            disabledAreaRide -> ride.setOnClickListener { presenter.onEditDropoffLocation() }
            type is PickupOutOfPickUpArea -> ride.setOnClickListener { presenter.onEditPickupLocation() }
            else -> ride.setOnClickListener { presenter.onRideClicked() }
        }
        val text = view?.findViewById<TextView>(R.id.rideFooter)
        // Footer precedence: the area's own footer for the drop-off, pickup and inside-area cases;
        // then, for another enabled type, the stored ETA, or the outside-area text if none has
        // arrived; otherwise the outside-area text.
        text?.text =
            when {
                disabledAreaRide -> type.footerText
                type is PickupOutOfPickUpArea -> type.footerText
                type is InsideArea -> type.footerText
                type.enabled ->
                    rideFooter ?: getString(R.string.service_outside_area)
                else ->
                    getString(R.string.service_outside_area)
            }
    }

    /**
     * Single and bulk variants share updateMarker and removeMarker, so Add and Update behave alike
     * per key.
     */
    private fun handleMarkerAction(action: MarkerAction) = when (action) {
        is Add -> updateMarker(action.marker)
        is AddAll -> action.markers.forEach { updateMarker(it) }
        is Update -> updateMarker(action.marker)
        is UpdateAll -> action.markers.forEach { updateMarker(it) }
        is Remove -> removeMarker(action.key)
        is RemoveAll -> action.keys.forEach { removeMarker(it) }
        is Clear -> clearMarkers()
    }

    /**
     * Keeps the marker for a key in step with new data. An existing user-location marker is
     * updated in place (title, position, rotation). Any other existing marker is removed and
     * redrawn when its position changed or the data is a SelectedCar; e.g. a car moving from A to
     * B is redrawn at B. An unchanged existing marker is left as it is, and a missing one is
     * added.
     */
    private fun updateMarker(markerData: MarkerData) {
        val marker = markers.get(markerData.key)

        val currentMarker = marker?.tag as? MarkerData
        when {
            currentMarker != null && markerData is UserLocation -> {
                val currentTitle = marker?.title ?: null
                // Only a changed address touches an open info window: it is reopened to show the
                // new title, or hidden if the title became empty.
                if (currentTitle != markerData.address) {
                    marker?.title = markerData.address
                    if (marker != null && marker.isInfoWindowShown) {
                        if (!marker.title.isNullOrEmpty()) {
                            marker.showInfoWindow()
                        } else {
                            marker.hideInfoWindow()
                        }
                    }
                }
                marker?.position = markerData.latLng
                marker?.rotation = markerData.rotation
            }
            currentMarker != null && (currentMarker.latLng != markerData.latLng || markerData is SelectedCar) -> {
                removeMarker(markerData.key)
                addMarker(markerData)
            }
            else -> currentMarker ?: addMarker(markerData)
        }
    }

    private fun addMarker(markerData: MarkerData) {
        // The tag carries the MarkerData so taps and later updates can read the type and old
        // position.
        val options = markerData.makeMarker(map.context)
        googleMap?.addMarker(options)?.let { marker ->
            marker.tag = markerData
            markers[markerData.key] = marker
        }
    }

    private fun removeMarker(key: String) {
        val marker = markers[key]
        // A missing key does nothing: remove is guarded by ?. and removing an absent map key has
        // no effect.
        marker?.remove()
        markers.remove(key)
    }

    private fun clearMarkers() {
        markers.values.forEach { it.remove() }
        markers.clear()
    }

    private fun handleLineAction(action: LineAction) = when (action) {
        is UpdateLine -> updateLine(action.line)
        is RemoveLine -> removeLine(action.key)
        is ClearLines -> clearLines()
    }
    private fun clearLines() {
        lines.values.forEach { it.remove() }
        lines.clear()
    }
    private fun updateLine(lineData: PolylineData) {
        // Each update replaces the line outright; zIndex 2 keeps routes above the boundary
        // polygons, whose drop-off areas sit at zIndex 1.
        removeLine(lineData.key)
        googleMap?.addPolyline(lineData.makePolyline(map.context).zIndex(2F))?.let { line ->
            lines.put(lineData.key, line)
        }
    }
    private fun removeLine(key: String) {
        val line = lines[key]
        line?.remove()
        lines.remove(key)
    }

    private fun handleCameraAction(action: CameraAction) {
        // Camera updates can throw, for example a bounds-based update before the map has been laid
        // out; the error is logged and the action dropped.
        try {
            when (action) {
                is Move -> googleMap?.moveCamera(action.camera)
                is Animate -> googleMap?.animateCamera(action.camera)
                else -> Unit
            }
        } catch (error: Exception) {
            error.log(this::class.simpleName ?: "Anonymous", "can't change map camera")
        }
    }

    /**
     * Splits the input polygons by zIndex: those at 1 are drop-off areas drawn in green, and all
     * others become holes in one world-covering shade. E.g. polygons at zIndex 0, 0 and 1 give two
     * holes and one green area. An empty list clears everything instead.
     */
    private fun addBoundaryPolygon(boundaries: Boundaries) {
        when {
            boundaries.polygons.isEmpty() -> {
                clearBoundaryPolygon()
            }
            else -> {
                // The world shade is created only once; later calls just replace its holes.
                if (boundariesPolygon == null) {
                    // covers the whole world; the service areas are cut out as holes
                    val options = PolygonOptions()
                        .add(
                            LatLng(-89.999999999999, -180.0),
                            LatLng(89.99999999999, -180.0),
                            LatLng(89.99999999999, 179.99999999),
                            LatLng(-89.99999999999, 179.99999999),
                            LatLng(-89.99999999999, 0.0)
                        )
                        .fillColor(ContextCompat.getColor(activity!!, R.color.map_fill))
                        .strokeColor(ContextCompat.getColor(activity!!, R.color.support_blue))
                        .strokeWidth(10f)
                    boundariesPolygon = googleMap?.addPolygon(options)
                }

                boundariesPolygon?.holes = boundaries.polygons.filterNot { it.zIndex == 1f }.map { it.points }

                // The previous drop-off polygons are removed before the new set is drawn, so
                // repeated AddBoundary actions do not stack them.
                dropoffPolygons?.forEach { it.remove() }
                // The colours are set on the incoming PolygonOptions themselves before they are
                // added below.
                boundaries.polygons.filter { it.zIndex == 1f }.forEach {
                    it
                        .fillColor(ContextCompat.getColor(activity!!, R.color.support_green_transparent))
                        .strokeColor(ContextCompat.getColor(activity!!, R.color.support_green))
                        .strokeWidth(10f)
                }
                googleMap?.let { mapInstance ->
                    dropoffPolygons = boundaries.polygons.filter { it.zIndex == 1f }.map {
                        mapInstance.addPolygon(it)
                    }
                }
            }
        }
    }

    private fun clearBoundaryPolygon() {
        // Nulling both fields makes the next AddBoundary build the world shade afresh.
        boundariesPolygon?.remove()
        boundariesPolygon = null
        dropoffPolygons?.forEach { it.remove() }
        dropoffPolygons = null
    }

    private fun startReservationFlow() {
        presenter.startReservationFlow()
    }

    /**
     * Dialog tags passed to showDialog and matched in onCreateDialog; DIALOG_MARKETING_LINK is the
     * bundle key for the marketing URL.
     */
    companion object Tags {
        internal const val DIALOG_ENABLE_LOCATION = "enable"
        internal const val DIALOG_ALLOW_LOCATION = "allow"
        internal const val DIALOG_DENIED_LOCATION = "settings"
        internal const val DIALOG_MARKETING = "DIALOG_MARKETING"
        private const val DIALOG_MARKETING_LINK = "MARKETING_LINK"
        internal const val DIALOG_ACCOUNT_BLOCKED = "DIALOG_ACCOUNT_BLOCKED"
    }
}
