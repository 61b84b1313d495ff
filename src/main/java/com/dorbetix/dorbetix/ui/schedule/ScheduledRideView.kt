/*
 * Shows a summary of one scheduled ride (date, time, pickup, destination, fare and a map with
 * route markers) and, in edit mode, lets the user edit or cancel it. onCreateView fills the layout
 * from presenter.scheduleRide and starts the map load, and onMapReady later draws the route for
 * that same ride. Cancellation runs from the presenter's showCancelDialog stream, through the
 * subscription made in onAttach and showDialog with the cancel tag, to onCreateDialog, whose
 * confirm action calls presenter.cancelScheduledRide.
 */
package com.dorbetix.dorbetix.ui.schedule

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.dorbetix.model.util.letBoth
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.drawRouteMarkers
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.workflows.schedule.ScheduledRidePresenter

import io.reactivex.android.schedulers.AndroidSchedulers

class ScheduledRideView : DialogHostView<ScheduledRidePresenter>(), OnMapReadyCallback {

    /**
     * Set only in onMapReady, so it stays null until the asynchronous map callback has fired.
     */
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val v = inflater.inflate(R.layout.view_schedule_ride_summary, container, false)

        // In edit mode the header reads as an upcoming ride, close becomes a back arrow, the
        // positive button edits the ride and the negative button is made visible for cancelling.
        // Otherwise the positive button opens the trips list and the negative button keeps its
        // layout state.
        if (presenter.isEdit) {
            v.findViewById<TextView>(R.id.title)
                    .text = getString(R.string.schedule_upcoming_ride)

            v.findViewById<ImageView>(R.id.close)
                    .setImageDrawable(ContextCompat.getDrawable(v.context, R.drawable.ic_button_back))

            v.findViewById<Button>(R.id.positive)
                    .text = getString(R.string.schedule_edit)
            v.findViewById<Button>(R.id.positive)
                    .setOnClickListener { presenter.editRide() }

            v.findViewById<Button>(R.id.negative).visible()
            v.findViewById<Button>(R.id.negative)
                    .setOnClickListener { presenter.showCancelDialog() }
        } else {
            v.findViewById<Button>(R.id.positive)
                    .setOnClickListener { presenter.handler.showTrips() }
        }

        // Every text field below reads from this one ride object, and onMapReady reads it again
        // when it draws the route.
        val ride = presenter.scheduleRide
        v.findViewById<TextView>(R.id.startDate)
                .text = presenter.formatStartDate(ride.scheduledTime)
        v.findViewById<TextView>(R.id.startTime)
                .text = presenter.formatStartTime(ride.scheduledTime)
        v.findViewById<TextView>(R.id.pickupValue)
                .text = ride.startLocation.address
        v.findViewById<TextView>(R.id.destinationValue)
                .text = ride.endLocation.address
        v.findViewById<TextView>(R.id.fareValue)
                .text = presenter.formatFare(ride.fareEstimate)

        v.findViewById<ImageView>(R.id.close)
                .setOnClickListener { handleBack() }

        // MapView needs its lifecycle forwarded by hand: onCreate here, onResume on attach,
        // onPause on detach and onDestroy in onDestroyView.
        v.findViewById<MapView>(R.id.map)
                .getMapAsync(this)
        v.findViewById<MapView>(R.id.map)
                .onCreate(savedViewState)
        return v
    }

    /**
     * The safe calls let a null map skip the toolbar setting instead of throwing.
     */
    override fun onMapReady(map: GoogleMap?) {
        map?.uiSettings?.setMapToolbarEnabled(false)
        this.map = map

        val ride = presenter.scheduleRide
        // Drawing the markers needs a Context, so the attached view is paired with the map, and
        // the pair is passed to drawRouteMarkers together with both ride endpoints as LatLng
        // values.
        letBoth(this.view, map) {v, map ->
            map.drawRouteMarkers(v.context, ride.startLocation.toLatLng(), ride.endLocation.toLatLng())
        }
    }

    override fun onDestroyView(view: View) {
        view.findViewById<MapView>(R.id.map).onDestroy()
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        view?.findViewById<MapView>(R.id.map)?.onDestroy()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        view.findViewById<MapView>(R.id.map).onResume()

        // The emitted value is passed to showDialog under the cancel tag. observeOn moves delivery
        // to the main thread because showing a dialog touches the UI, and addDisposable registers
        // the subscription with the base class.
        addDisposable(presenter.showCancelDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDialog(it, CANCEL_SCHEDULED_RIDE) })
    }

    override fun onDetach(view: View) {
        view.findViewById<MapView>(R.id.map).onPause()
        super.onDetach(view)
    }

    /**
     * Only the cancel-ride tag is handled; any other tag throws.
     */
    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            CANCEL_SCHEDULED_RIDE -> {
                ConfirmationDialog(activity) {
                    positive = { presenter.cancelScheduledRide() }
                    positiveText = activity?.getString(R.string.trip_cancel_yes)
                    title = activity?.getString(R.string.trip_cancel_message)
                    message = ""
                    negativeText = activity?.getString(R.string.trip_cancel_no)
                    // The dialog follows presenter.dialogStatus. When it finishes, it is dismissed
                    // by the same tag and the presenter is told through hideCancelDialog.
                    subscription = presenter.dialogStatus
                    doOnFinish = { dismissDialog(CANCEL_SCHEDULED_RIDE); presenter.hideCancelDialog() }
                    doOnSuccess = { }
                    // These success and error texts and icons are shown by ConfirmationDialog once
                    // the cancel request reports its outcome through dialogStatus.
                    successText = activity?.getString(R.string.trip_cancel_successful_message)
                    successIcon = R.drawable.ic_circle_check
                    errorText = activity?.getString(R.string.trip_cancel_error_message)
                    errorIcon = R.drawable.ic_circle_x
                }
            }
            else -> throw Exception("Unknown tag for dialog")
        }
    }
}

// Tag of the cancel-ride confirmation dialog
private const val CANCEL_SCHEDULED_RIDE = "Someone was here"
