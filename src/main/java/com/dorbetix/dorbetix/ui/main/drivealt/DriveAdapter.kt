/*
 * Lists cars in a RecyclerView, one row each with image, model, range, distance from the user and
 * a fare. init must run before any row binds, since it sets the lateinit origin location, the
 * per-type pricing, the selected index and the list. Taps on a row, its hold button or its info
 * icon go out as (car, Button) pairs on carClicks. The selected row is expanded and requests a
 * route fare estimate from the drive model, which replaces the fare text if the row still shows
 * that car when the result arrives.
 */
package com.dorbetix.dorbetix.ui.main.drivealt

import android.content.Context
import android.location.Location
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.business.DEFAULT_DRIVE_PRICE
import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.paymentItemDefaults
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.system.VehicleTypeDatastore
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.log
import com.dorbetix.model.util.toLatLng
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.PicassoLoad

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlin.math.roundToInt

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * holdButtonText is a string resource put on each row's hold button once, when its view holder is
 * created.
 */
class DriveAdapter(
    private val context: Context,
    private val recyclerView: RecyclerView,
    @param:StringRes @field:StringRes private val holdButtonText: Int,
    private val driveModel: DriveModel,
    private val locationModel: LocationModel,
    private val vehicleTypeDatastore: VehicleTypeDatastore
) : RecyclerView.Adapter<DriveAdapter.DriveViewHolder>() {

    /**
     * Origin for distances and fare estimates; it is set only in init, so binding a row before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var latLng: LatLng
    /**
     * Adapter position of the expanded row, or -1 for none; read and written by every view
     * holder's click handler.
     */
    var selectedItem = -1

    /**
     * Tapping an unselected row emits Item, tapping the selected row or an info icon emits Info,
     * and the hold button emits Hold.
     */
    val carClicks: PublishSubject<Pair<DriveCar, Button>> = PublishSubject.create()
    private var items: List<DriveCar> = emptyList()
    /**
     * Prices keyed by car type string, read by getFareForCar; init replaces the whole map,
     * setPricingByType merges into it.
     */
    private val carTypes: MutableMap<String, List<PaymentItems>> = mutableMapOf()
    fun init(
        location: Location,
        selected: Optional<DriveCar>,
        pricing: Map<String, List<PaymentItems>>,
        cars: List<DriveCar>
    ) {
        latLng = location.toLatLng()
        // Clearing first drops prices for types that the new pricing no longer contains.
        carTypes.clear()
        carTypes.putAll(pricing)
        // If the selected car is not in cars, indexOf gives -1 and no row starts expanded.
        selectedItem = cars.indexOf(selected.valueOrNull)
        // Called last, because notifyDataSetChanged rebinds rows that read latLng, carTypes and
        // selectedItem.
        setItems(cars)
    }

    private fun instantiateViewHolder(view: View): DriveViewHolder = DriveViewHolder(view)
    override fun onBindViewHolder(holder: DriveViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriveViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(itemViewId, parent, false)
        return instantiateViewHolder(view)
    }

    private fun setItems(value: List<DriveCar>) {
        items = value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): DriveCar = items[position]

    /**
     * Inner so it can read the adapter's items, selectedItem, latLng and carTypes.
     */
    inner class DriveViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.image)
        val fare: TextView = view.findViewById(R.id.fare)
        private val model: TextView = view.findViewById(R.id.model)
        private val distance: AppCompatTextView = view.findViewById(R.id.distance)
        private val rangePercent: TextView = view.findViewById(R.id.rangePercent)
        private val rangeUnits: TextView = view.findViewById(R.id.rangeUnits)
        private val hold: AppCompatButton = view.findViewById(R.id.carHoldBtn)
        private val info: ImageView = view.findViewById(R.id.car_button_info)
        val expand: ExpandableLayout = view.findViewById(R.id.car_expand)

        init {
            hold.setText(holdButtonText)
        }

        fun onBind(position: Int) {
            val car = getItem(position)
            // Writes the looked-up image into the DriveCar itself, so later binds of the same car
            // skip the lookup.
            if (car.image.isNullOrEmpty()) {
                car.image = vehicleTypeDatastore.getType("${car.type}")?.vehicleImageURL
            }

            // The listener captures this bind's position and car and is replaced on each rebind.
            view.setOnClickListener {
                // Only an on-screen holder is found; with selectedItem -1 or the old row scrolled
                // away, nothing is collapsed.
                val old = recyclerView.findViewHolderForAdapterPosition(selectedItem)
                if (old is DriveViewHolder) {
                    old.expand.collapse()
                }
                // The branches test selectedItem before it changes: a different row becomes
                // selected, while tapping the selected row leaves selectedItem as it is.
                if (selectedItem != position) {
                    selectedItem = position
                    expand.expand()
                    carClicks.onNext(car to Button.Item)
                } else {
                    carClicks.onNext(car to Button.Info)
                }

                // Runs on every row tap, whichever branch was taken.
                setFareEstimate(car)
            }
            // Sets the state without animation so a recycled holder matches selectedItem at once.
            if (selectedItem == position) {
                expand.expand(false)
            } else {
                expand.collapse(false)
            }
            hold.setOnClickListener {
                carClicks.onNext(car to Button.Hold)
                Log.d("EventLogging", "Hold Button Pressed")
            }
            info.setOnClickListener { carClicks.onNext(car to Button.Info) }
            PicassoLoad(car.image, image, R.drawable.img_car_image_missing, context)
            fare.text = getFareForCar(car)
            model.text = car.toString()
            // Range is truncated to an Int while fuel is rounded.
            rangeUnits.text = context.getString(R.string.car_list_range_units, car.range.toInt())
            rangePercent.text = context.getString(
                R.string.car_list_range_percent,
                car.fuel.roundToInt()
            )
            distance.text = getDistance(latLng, car.latLng)

            // Each bind of the selected row starts a new request, including after scrolling back
            // or notifyDataSetChanged.
            if (selectedItem == position) {
                setFareEstimate(car)
            }
        }

        // Below a quarter mile the distance is shown in feet, otherwise in miles.
        private fun getDistance(start: LatLng, end: LatLng) = FloatArray(1).let { distance ->
            Location.distanceBetween(
                start.latitude,
                start.longitude,
                end.latitude,
                end.longitude,
                distance
            )
            // distanceBetween writes the distance in metres into distance[0].
            val miles = distance[0] * METERS_TO_MILES
            val feet = distance[0] * METERS_TO_FEET
            // FEET_THRESHOLD is in miles: 300 m is about 0.186 miles, so it shows 984 feet; 1000 m
            // is about 0.621 miles and shows in miles.
            if (miles < FEET_THRESHOLD) {
                R.string.car_list_distance_feet to feet.toInt()
            } else {
                R.string.car_list_distance_units to miles
            }.let { (resId, value) -> context.getString(resId, value) }
        }

        private fun getFareForCar(car: DriveCar): String {
            // Picks the first pricing entry for the car's type whose serviceId is among the car's
            // services and takes its first payment amount; a missing type or no match yields null.
            @Suppress("UNUSED_EXPRESSION")
            val price = carTypes[car.type.toString()]?.let {
                // A type priced by none of the car's services (the defaults) has the default fare.
                it.firstOrNull { car.services.contains(it.serviceId) }?.paymentItems?.get(0)?.amount
            } ?: {
                // The fallback is a lambda invoked at once, so the log and fareDefault happen only
                // when the lookup gave null.
                Log.d(
                    this::class.simpleName ?: "Anonymous",
                    "Unable to retrieve price for car type ${car.type} "
                )
                fareDefault
            }.invoke()

            // The amount is scaled by 100 and rounded to the cent, so 0.29 becomes 29.
            return context.getString(R.string.car_list_price, (price * 100).roundToInt())
        }

        fun setFareEstimate(car: DriveCar) {
            // Does nothing without a destination; inside run, this is the destination LatLng and
            // latLng the adapter's origin.
            locationModel.getRouteDetails().dst?.latLng()?.run {
                // Uses the amount priced for this car's id, or the default payment item's amount
                // when the id has none, as the base for the estimate.
                driveModel.getPricingInfo(car)
                    .flatMapSingle { pricing ->
                        pricing.pricing.vehicles[car.id.toString()]?.let { paymentItem ->
                            driveModel.getFareEstimate(
                                price = paymentItem.paymentItems[0].amount,
                                dstLatLng = this,
                                srcLatLng = latLng
                            )
                        } ?: driveModel.getFareEstimate(
                            price = paymentItemDefaults.paymentItems[0].amount,
                            dstLatLng = this,
                            srcLatLng = latLng
                        )
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // adapterPosition may now hold another car or be -1, so the text changes
                        // only if the same car is still bound here.
                        if (items.getOrNull(adapterPosition) == car) {
                            fare.text = context.getString(R.string.fare_estimate, it.valueOrNull)
                        }
                    }, {
                        // Errors are only logged, so the row keeps its per-type fare.
                        log(
                            it,
                            this@DriveViewHolder::class.simpleName ?: "Anonymous",
                            "Unable to get fare estimate"
                        )
                    })
            }
        }
    }

    companion object {
        /**
         * Factors convert metres to feet and miles.
         */
        private const val METERS_TO_FEET = 3.28084
        private const val METERS_TO_MILES = 0.000621371
        private const val FEET_THRESHOLD = 0.25
    }

    /**
     * Fare shown when a car's type or services have no price in carTypes.
     */
    val fareDefault: Double get() = DEFAULT_DRIVE_PRICE

    /**
     * Merges without clearing, overwriting only the given types, and does not notify, so bound
     * rows keep their fare text until rebound.
     */
    fun setPricingByType(pricing: Map<String, List<PaymentItems>>) {
        carTypes.putAll(pricing)
    }

    /**
     * A single layout is inflated for every row.
     */
    @get:LayoutRes
    private val itemViewId: Int get() = R.layout.item_drive_car
}
