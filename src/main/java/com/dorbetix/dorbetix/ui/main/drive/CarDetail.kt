/*
 * A card view that inflates the car detail layout and fills it through separate setters.
 * setCarInfo writes the plate, range and address, puts placeholder walk and fare text in place,
 * hides the walk views and shows a spinner until the car image load calls back. setWalkingDetails
 * later reveals the walk views and replaces their text, and setPricingDetails replaces the fare.
 * Calling setCarInfo again after those setters resets their text and visibility. setCarTypeData
 * shows or hides the four spec rows as a group.
 */
package com.dorbetix.dorbetix.ui.main.drive

import android.content.Context
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.PriceCap
import com.dorbetix.model.services.dorbetix.endpoints.PricingWithCaps
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.main.WalkingDetails
import com.dorbetix.model.util.METERS_TO_MILES

import kotlin.math.ceil
import kotlin.math.roundToInt

class CarDetail @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val fuelIcon = ContextCompat.getDrawable(context, R.drawable.ic_estimate_fuel)
    private val chargeIcon = ContextCompat.getDrawable(context, R.drawable.ic_estimate_charge)
    /**
     * One span object is reused each time the range text is rebuilt.
     */
    private val separatorColor =
        ForegroundColorSpan(ContextCompat.getColor(context, R.color.support_dark_gray))

    private val carType: TextView
    private val container: ConstraintLayout
    private val carPlate: TextView
    private val walkTime: TextView
    private val fare: TextView
    private val pricingLabel: TextView
    private val pricing: TextView
    private val priceCapLabel: TextView
    private val priceCapValue: TextView
    private val carImage: ImageView
    private val address: TextView
    private val list: ImageView
    private val walkDistance: TextView
    private val progressBar: ProgressBar
    private val extraDetails: ConstraintLayout
    private val rangePercent: TextView
    private val fuelTypeIcon: ImageView
    private val motorType: TextView
    private val doorsAndTotalPassengers: TextView
    private val efficiency: TextView
    private val luggageInformation: TextView

    init {
        val inflater = LayoutInflater.from(context)
        // With attachToRoot true, the layout's children become children of this view. During
        // construction the view has no parent, so rootView resolves to this view for the lookups
        // below.
        inflater.inflate(R.layout.include_car_detail, this, true)
        carType = rootView.findViewById(R.id.carAboutText)
        container = rootView.findViewById(R.id.carContainer)
        carPlate = rootView.findViewById(R.id.carTextDetails)
        walkTime = rootView.findViewById(R.id.carStateWalkingTime)
        fare = rootView.findViewById(R.id.carTextFare)
        pricingLabel = rootView.findViewById(R.id.carPricingLeftText)
        pricing = rootView.findViewById(R.id.carPricingLeftValues)
        priceCapLabel = rootView.findViewById(R.id.carPricingRightText)
        priceCapValue = rootView.findViewById(R.id.carPricingRightValue)
        carImage = rootView.findViewById(R.id.carImage)
        list = rootView.findViewById(R.id.list)
        walkDistance = rootView.findViewById(R.id.carStateWalkingDistance)
        progressBar = rootView.findViewById(R.id.carStateLoading)
        extraDetails = rootView.findViewById(R.id.carContainerExpandable)
        address = rootView.findViewById(R.id.carAddressText)
        motorType = rootView.findViewById(R.id.carAboutTopLeftText)
        doorsAndTotalPassengers = rootView.findViewById(R.id.carAboutTopRightText)
        efficiency = rootView.findViewById(R.id.carAboutBottomLeftText)
        luggageInformation = rootView.findViewById(R.id.carAboutBottomRightText)
        rangePercent = rootView.findViewById(R.id.rangePercent)
        fuelTypeIcon = rootView.findViewById(R.id.fuelTypeIcon)

        // The destination field is looked up by id here and in setEnterDestination rather than
        // kept in a field.
        findViewById<AppCompatEditText>(R.id.enterDestination)
            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_route, 0, 0, 0)
    }

    fun setCarInfo(car: DriveCar) {
        carPlate.text = car.plate
        carType.text = car.toString()
        walkTime.text = distanceString

        setPercentAndUnitRange(car)

        fare.text = fareEstimateString
        progressBar.visibleOrGone(true)
        // INVISIBLE rather than gone keeps their layout space until setWalkingDetails decides
        // visibility.
        walkTime.visibility = View.INVISIBLE
        walkDistance.visibility = View.INVISIBLE
        address.text = car.address
        // The same lambda is passed for both callback arguments, so either callback hides the
        // spinner.
        val carImageLoadFinished: () -> Unit = {
            progressBar.gone()
        }
        PicassoLoad(
            car.image,
            carImage,
            R.drawable.img_car_image_missing,
            context,
            carImageLoadFinished,
            carImageLoadFinished
        )
    }

    private fun setPercentAndUnitRange(car: DriveCar) {
        val rangePercentString: String
        // A null or negative battery falls to the fuel branch. For example, battery 80.4 and range
        // 120.7 format as 80 and 120 with the charge icon.
        if ((car.battery ?: -1.0) >= 0) {
            rangePercentString = (context.getString(
                R.string.drive_percent_text_charge,
                car.battery?.roundToInt() ?: 0,
                car.range.toInt()
            ))
            fuelTypeIcon.setImageDrawable(chargeIcon)
        } else {
            rangePercentString = (context.getString(
                R.string.drive_percent_text_fuel,
                car.fuel.roundToInt(),
                car.range.toInt()
            ))
            fuelTypeIcon.setImageDrawable(fuelIcon)
        }

        rangePercent.setText(rangePercentString, TextView.BufferType.SPANNABLE)
        // Only the first "|" in the formatted text gets the separator color.
        val div = rangePercentString.indexOf("|")
        if (div != -1)
            (rangePercent.text as Spannable).setSpan(separatorColor, div, div + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun setPricingDetails(pricingWithCaps: PricingWithCaps) {
        // Index 0 is read as the base price and index 1 as the time price, so at least two payment
        // items are expected. Amounts are scaled by 100 and rounded, so 0.35 shows as 35.
        val pricing = pricingWithCaps.paymentItems
        fare.text = context.getString(
            R.string.fare_pricing,
            (pricing.paymentItems[0].amount * 100).roundToInt(),
            pricing.paymentItems[0].unit
        )

        val basePrice = (pricing.paymentItems[0].amount * 100).roundToInt()
        val timePrice = (pricing.paymentItems[1].amount * 100).roundToInt()

        if (pricingWithCaps.caps.isNotEmpty()) {
            setPriceCaps(basePrice, timePrice, pricingWithCaps.caps)
        } else {
            // With no caps, only the left column is filled and the right column is cleared.
            findViewById<TextView>(R.id.carPricingLeftText).text = labels(str = "")
            this.pricing.text = "$basePrice¢\n$timePrice¢"
            priceCapLabel.text = ""
            priceCapValue.text = ""
        }
    }

    private fun setPriceCaps(basePrice: Int, timePrice: Int, priceCaps: List<PriceCap>) {
        // Caps are ordered by ascending duration, so the left column gets the shortest ones.
        val sortedCaps = priceCaps.sortedWith(Comparator { cap1, cap2 -> cap1.duration - cap2.duration })
        // One or two caps go to the right column only; otherwise the left column takes the smaller half
        val leftColumnCaps = when (priceCaps.size) {
            1 -> 0
            2 -> 0
            else -> ceil((priceCaps.size - 2).toDouble() / 2).toInt()
        }
        // Three caps give left ceil(1/2)=1 and right 2. Five caps give left ceil(3/2)=2 and right
        // 3.
        val rightColumnCaps = priceCaps.size - leftColumnCaps

        if (leftColumnCaps > 0) {
            findViewById<TextView>(R.id.carPricingLeftText).text =
                labels(str = convertToUnit(sortedCaps.take(leftColumnCaps)))
            // Cap prices follow the base and time prices, one per line, in the same order as the
            // label lines.
            pricing.text = "$basePrice¢\n$timePrice¢\n${takePrice(sortedCaps.take(leftColumnCaps))}"
        } else {
            findViewById<TextView>(R.id.carPricingLeftText).text = labels(str = "")
            pricing.text = "$basePrice¢\n$timePrice¢"
        }

        // For any non-empty list, leftColumnCaps is smaller than the size, so this branch always
        // runs from setPricingDetails.
        if (rightColumnCaps > 0) {
            findViewById<TextView>(R.id.carPricingRightText).text =
                labels("", convertToUnit(sortedCaps.takeLast(rightColumnCaps)))
            findViewById<TextView>(R.id.carPricingRightValue).text = takePrice(sortedCaps.takeLast(rightColumnCaps))
        }
    }

    /**
     * The prefix is followed by each colon-separated piece on its own line. substring(1) then
     * drops the first character of the combined text, which is the prefix's first character. With
     * prefix "ab" and str "x:y", the result is "b\nx\ny".
     */
    private fun labels(
        prefix: String = context.getString(R.string.drive_price_label_prefix),
        str: String
    ): String {
        var result = prefix
        str.split(":").forEach { result += "\n$it" }
        return result.substring(1)
    }

    private fun takePrice(caps: List<PriceCap>): String {
        // Expects a non-empty list. Each price is divided by 100 and gets its own line to match
        // the label lines.
        var result = "$" + (caps[0].price / 100)
        caps.takeLast(caps.size - 1).forEach {
            result += "\n$" + it.price / 100
        }
        return result
    }

    /**
     * Labels are joined with a leading ":" per cap, and the first colon is dropped. This gives the
     * colon-separated form that labels splits.
     */
    private fun convertToUnit(caps: List<PriceCap>): String {
        var result = ""
        caps.forEach {
            result += ":" + convertToUnit(it.duration)
        }
        return result.substring(1)
    }

    // Duration is in minutes
    private fun convertToUnit(duration: Int): String = when {
        // For example, 60 gives the one-hour text, 180 gives n hours with 3, 90 gives n hours with
        // 1, 1440 gives per day and 2880 gives n days with 2. A duration under 60, such as 30,
        // reaches the days branch with 30/1440 = 0.
        duration == 60 ->
            context.getString(R.string.drive_price_cap_1_hour)
        duration in 60..1439 ->
            context.getString(R.string.drive_price_cap_per_n_hours, duration / 60)
        duration == 1440 ->
            context.getString(R.string.drive_price_cap_per_day)
        else ->
            context.getString(R.string.drive_price_cap_per_n_days, duration / 1440)
    }

    fun hideCarTypeData() {
        motorType.gone()
        doorsAndTotalPassengers.gone()
        efficiency.gone()
        luggageInformation.gone()
    }

    fun setCarTypeData(carTypeData: CarType?) {
        val carMotorType = carTypeData?.motorType?: ""
        // A null type or blank motor type hides all four rows. Past this check carTypeData is
        // non-null, so the safe calls below always reach it.
        if (carMotorType.isBlank()) {
            hideCarTypeData()
            return
        }

        motorType.visible()
        motorType.text = context.getString(R.string.motor_type_text, carMotorType.capitalize())

        doorsAndTotalPassengers.visible()
        val totalPassengers = context.getString(R.string.max_passengers, carTypeData?.maxPassengers)
        val doors = context.getString(R.string.doors, carTypeData?.doorCount)
        doorsAndTotalPassengers.text = context.getString(R.string.doors_passengers, doors, totalPassengers)

        efficiency.visible()
        // Fuel efficiency is preferred, then fuel range, then empty text.
        efficiency.text = carTypeData?.estimatedFuelEfficiencyDisplay
            ?: carTypeData?.estimatedFuelRangeDisplay
            ?: ""

        luggageInformation.visible()
        // When luggage information is null, the row becomes visible but keeps whatever text it
        // held before.
        carTypeData?.luggageInformation?.let { luggageInformation.text = it }
    }

    fun setWalkingDetails(walkingDetails: WalkingDetails) {
        // Distance is given in meters
        val miles = walkingDetails.distance * METERS_TO_MILES
        // The distance in parentheses is shown only under 1.25 miles.
        walkDistance.visibleOrGone(miles < 1.25)
        walkTime.visibleOrGone(true)
        val minutesText = resources
            .getString(
                R.string.drive_text_distance_time,
                walkingDetails.time / 60
            )
        when {
            // A value of exactly 0.1 matches this branch first. 0.05 miles shows as 264 feet.
            miles in 0.0..0.1 -> {
                walkTime.text = minutesText
                walkDistance.text =
                    ("(" + resources.getString(R.string.drive_text_distance_feet, (miles * 5280).toInt()) + ")")
            }
            // For example, 0.8 miles shows the minutes plus the distance in miles. Negative or
            // larger distances fall to the last branch.
            miles in 0.1..1.25 -> {
                walkTime.text = minutesText
                walkDistance.text =
                    ("(" + resources.getString(R.string.drive_text_distance, miles) + ")")
            }
            else -> walkTime.text = resources
                .getString(
                    R.string.drive_text_distance,
                    miles
                )
        }
    }

    fun setEnterDestination(text: String) =
        findViewById<AppCompatEditText>(R.id.enterDestination).run {
            setText(text)
        }

    /**
     * Shown in walkTime by setCarInfo until setWalkingDetails replaces it.
     */
    private val distanceString: String
        get() {
            return "--"
        }

    /**
     * Shown in the fare view by setCarInfo until setPricingDetails overwrites it.
     */
    private val fareEstimateString: String
        get() {
            return context.getString(R.string.trip_info_temp)
        }
}
