/*
 * Shows a trip receipt on a dialog-hosting screen, filling either the ride section or the drive
 * section from the presenter's receipt stream and marking the start and end points on an embedded
 * map. onCreateView inflates the layout, starts the asynchronous map load and subscribes to one of
 * the two receipts, chosen by presenter.isDrive. The styling method for that receipt fills the
 * text fields and stores a route-drawing closure. The map and that closure are shared state, so
 * the markers are drawn by whichever of onMapReady or the receipt arrives second. The MapView is
 * driven by hand through the view lifecycle, and each receiptStatus emission while attached opens
 * the email-sent dialog.
 */
package com.dorbetix.dorbetix.ui.profile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.drawRouteMarkers
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.InfoDialog
import com.dorbetix.dorbetix.ui.custom.ReceiptItem
import com.dorbetix.dorbetix.ui.ride.clipLeft
import com.dorbetix.dorbetix.workflows.profile.ReceiptPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_receipt.view.*

class ReceiptView : DialogHostView<ReceiptPresenter>(), OnMapReadyCallback {

    // Set in onMapReady; stays null until the asynchronous map load completes.
    private var map: GoogleMap? = null
    // Holds the marker-drawing step for the latest receipt so it can run whenever the map becomes
    // available.
    private var drawRoute: ((GoogleMap) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.view_receipt, container, false)
        // Registers this view for onMapReady before the MapView gets its onCreate; the callback
        // arrives later, so nothing below can assume the map exists.
        root.map.getMapAsync(this)
        root.map.onCreate(savedViewState)

        root.name.text = presenter.username
        // Both presenter calls run on each tap, with handleBack first.
        root.back.setOnClickListener {
            presenter.handleBack()
            presenter.onBackArrowPressed()
        }
        root.receipt.setOnClickListener {
            presenter.emailReceipt()
            presenter.onReceiptEmailRequested()
        }

        // The ride branch is taken when isDrive is false; only the drive branch switches the
        // included sections, showing include_drive and hiding include_ride.
        if (!presenter.isDrive) {
            root.title.text = getString(R.string.ride_receipt_title)
            presenter.rideReceipt
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        styleRide(it, root)
                    },
                    {
                        // On a stream error the screen logs and closes itself through the view's
                        // own handleBack rather than the presenter's.
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldnt' get ride receipt")
                        handleBack()
                    }
                )
        } else {
            root.include_drive.visible()
            root.include_ride.gone()
            presenter.driveReceipt
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        styleDrive(it, root)
                    },
                    {
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldn't get drive receipt")
                        handleBack()
                    }
                )
        }

        return root
    }

    private fun styleRide(rideReceipt: RideReceipt, root: View) {
        PicassoLoad(rideReceipt.carImage, root.carImage, R.drawable.img_car_image_missing, root.context)
        PicassoLoad(
            rideReceipt.driverImage,
            root.driverImage,
            R.drawable.ic_profile_driver_sm,
            root.context,
            transformation = clipLeft
        )

        root.model.text = rideReceipt.carModel
        root.plate.text = rideReceipt.carPlate
        root.driverName.text = rideReceipt.driverName

        // Formatted with the default locale, so 12.5 becomes "$12.50" here but may use a comma
        // separator in other locales.
        root.fare.text = String.format("$%.02f", rideReceipt.fare)
        root.date.text = presenter.formatDate(rideReceipt.startTime, rideReceipt.endTime)
        root.duration.text = presenter.formatDuration(rideReceipt.startTime, rideReceipt.endTime)

        root.startValue.text = rideReceipt.startLocation.name
        root.endValue.text = rideReceipt.endLocation.name
        root.time.text = presenter.formatRideFareDetails(rideReceipt.startTime, rideReceipt.endTime)

        root.totalValue.text = String.format("$%.02f", rideReceipt.total)
        root.cc.text = rideReceipt.cc

        // Any gap between fare and total is shown as a discount: fare 12.50 and total 10.00 give
        // promo 2.50, displayed as "-$2.50"; with no gap the promo group keeps its layout
        // visibility.
        val promo = rideReceipt.fare - rideReceipt.total
        if (promo != 0.0) {
            root.include_ride.findViewById<Group>(R.id.promoGroup).visible()
            root.include_ride.findViewById<TextView>(R.id.promoValue).text = String.format("-$%.02f", promo)
        }

        // The map arrives through getMapAsync, so if the receipt is emitted before onMapReady, the
        // route markers are drawn once the map is ready.
        drawRoute = { it.drawRouteMarkers(root.context, rideReceipt.startLocation.toLatLng(), rideReceipt.endLocation.toLatLng()) }
        map?.let { drawRoute?.invoke(it) }
    }

    private fun styleDrive(driveReceipt: DriveReceipt, root: View) {
        // Built only so receiptCarDetails can render it; plate, model and image come from the
        // receipt, and every other argument is a zero, an empty string, false or an empty list.
        val car = DriveCar(
            0L,
            "",
            0.0,
            0.0,
            "",
            driveReceipt.carPlate,
            "",
            0.0,
            "",
            0.0,
            0.0,
            0,
            driveReceipt.carModel,
            driveReceipt.carImage,
            0,
            0.0,
            false,
            emptyList()
        )

        root.date.text = presenter.formatDate(driveReceipt.startTime, driveReceipt.endTime)
        root.duration.text = presenter.formatDuration(driveReceipt.startTime, driveReceipt.endTime)

        root.startValue.text = driveReceipt.startLocation.name
        root.endValue.text = driveReceipt.endLocation.name
        root.time.text = presenter.formatRideFareDetails(driveReceipt.startTime, driveReceipt.endTime)

        root.receiptCarDetails.setDetails(car)
        root.totalValue.text = String.format("$%.02f", driveReceipt.total)
        root.cc.text = driveReceipt.cc

        val paymentItems = presenter.getPaymentValues(driveReceipt.paymentDetails)
        // Entries not shown in one of the fixed rows are listed as extras
        val extras = paymentItems.filter {
            // Matching is by substring, so a key such as "city_tax" is left out of the extras even
            // though the fixed rows below read only the exact keys.
            !(
                listOf(
                    "tax",
                    "drive",
                    "park",
                    "shared",
                    "credits",
                    "subtotal"
                ).any { subKey -> it.key.contains(subKey) }
                )
        }
        // A missing key counts as zero for these three values.
        val taxes = paymentItems["tax"] ?: 0.00
        val subtotal = paymentItems["subtotal"] ?: 0.00
        val shared = paymentItems["shared"] ?: 0.00
        // Tax is a percentage of subtotal plus shared: taxes 1.30, subtotal 10.00 and shared 3.00
        // give 1.30 / 13.00 * 100 = 10.0; if subtotal and shared are both zero, the double
        // division yields NaN or infinity.
        val taxPercentage = (taxes / (subtotal + shared)) * 100

        // The drive and park rows appear only when their key is present, unlike subtotal, shared
        // and taxes, which are always written.
        paymentItems["drive"]?.let {
            root.driveGroup.visible()
            root.driveValue.text = String.format("%.02f", it)
        }

        paymentItems["park"]?.let {
            root.include_drive.findViewById<Group>(R.id.parkGroup).visible()
            root.include_drive.findViewById<TextView>(R.id.parkValue).text = String.format("%.02f", it)
        }

        root.subtotalValue.text = String.format("%.02f", subtotal)
        root.assetValue.text = String.format("%.02f", shared)

        // The # flag keeps the decimal point and %% prints a literal percent sign, so 10.0 shows
        // as "10.00%".
        root.taxesPercent.text = String.format("%#.02f%%", taxPercentage)
        root.taxesValue.text = String.format("%.02f", taxes)

        // Each extra entry becomes a ReceiptItem row appended to the extras container, in the
        // map's iteration order.
        extras.forEach {
            root.extras.addView(ReceiptItem(root.context, it.key, it.value))
        }

        paymentItems["credits"]?.let {
            root.include_drive.findViewById<Group>(R.id.promoGroup).visible()
            root.include_drive.findViewById<TextView>(R.id.promoValue).text = String.format("%.02f", it)
        }

        // Replaces any earlier closure, so a later onMapReady draws only this receipt's route.
        drawRoute = { it.drawRouteMarkers(root.context, driveReceipt.startLocation.toLatLng(), driveReceipt.endLocation.toLatLng()) }
        map?.let { drawRoute?.invoke(it) }
    }

    // The tag is not consulted; every dialog request gets the email-sent confirmation, whose OK
    // action dismisses it.
    override fun onCreateDialog(tag: String): Dialog {
        return InfoDialog(activity as Context, {
            title = getString(R.string.trip_receipt_email_dialog_sent)
            action = {
                dismissDialog()
            }
            actionText = getString(android.R.string.ok)
        })
    }

    // Stores the map, turns off the map toolbar and draws the route at once if a receipt has
    // already been styled.
    override fun onMapReady(map: GoogleMap?) {
        this.map = map
        this.map?.uiSettings?.isMapToolbarEnabled = false
        this.map?.let { drawRoute?.invoke(it) }
    }

    // Forwards destruction to the MapView only if the view still exists; onDestroyView below also
    // forwards it before the base class releases the view.
    override fun onDestroy() {
        super.onDestroy()
        view?.map?.onDestroy()
    }

    override fun onDestroyView(view: View) {
        view.map?.onDestroy()
        super.onDestroyView(view)
    }

    // Resumes the MapView on attach, and onDetach pauses it, so the map's lifecycle follows the
    // view's attachment.
    override fun onAttach(view: View) {
        super.onAttach(view)
        view.map?.onResume()

        // Each receiptStatus emission shows the dialog on the main thread; the subscription is
        // handed to addDisposable.
        val disposable = presenter.receiptStatus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showDialog() }
        addDisposable(disposable)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        view.map?.onPause()
    }
}
