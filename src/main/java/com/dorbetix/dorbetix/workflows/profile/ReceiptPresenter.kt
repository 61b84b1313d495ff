/*
 * Formats a trip receipt for display and emails it. The isDrive flag picks which email endpoint
 * emailReceipt calls, and each successful send is announced on receiptStatus. The formatting
 * helpers turn their timestamp strings into epoch milliseconds through parseDate, then print
 * dates, durations or fare text from them. getPaymentValues and getPaymentValue read dollar
 * amounts out of payment lines, matching on their display labels.
 */
package com.dorbetix.dorbetix.workflows.profile

import android.util.Log
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.DriveReceipt
import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.PaymentDisplay
import com.dorbetix.model.util.log
import com.dorbetix.model.util.parseUtc
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

class ReceiptPresenter(private val id: String, val isDrive: Boolean, private val customerModel: CustomerModel, val analyticsModel: AnalyticsModel,
                       handler: Events) : BasePresenter<ReceiptPresenter.Events>(handler), ReceiptViewCallbacks {

    /**
     * Empty when no customer profile is cached.
     */
    val username: String = customerModel.getCachedCustomerProfile()?.customerFullName() ?: ""
    /**
     * Both receipt sources are built at construction for the same id, whatever isDrive says.
     */
    val rideReceipt: Single<RideReceipt> = customerModel.getRideReceipt(id)

    val driveReceipt: Single<DriveReceipt> = customerModel.getDriveReceipt(id)

    interface Events

    /**
     * Emits once per successful send and nothing on failure; as a PublishSubject it does not
     * replay to later subscribers.
     */
    val receiptStatus = PublishSubject.create<Unit>()

    /**
     * Errors are only logged, so the view hears nothing when sending fails; each subscription is
     * registered through addDisposable.
     */
    fun emailReceipt() {
        if (isDrive) {
                    customerModel.emailDriveReceipt(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    receiptStatus.onNext(Unit)
                },
                { it.log(this::class.simpleName ?: "Anonymous") }).apply { addDisposable(this) }
        } else {
            customerModel.emailRideReceipt(id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        receiptStatus.onNext(Unit)
                    },
                            { it.log(this::class.simpleName ?: "Anonymous") }).apply { addDisposable(this) }
        }
    }

    /**
     * Compares start and end by weekday, month and day only, in the default time zone: a match
     * returns one upper-cased date with year, otherwise the start without year, a dash, then the
     * end with year.
     */
    fun formatDate(start: String, end: String): String {
        val format = java.text.SimpleDateFormat("EEE MMM dd", java.util.Locale.US)
        val dateFormat = java.text.SimpleDateFormat("EEE MMM dd, yyyy", java.util.Locale.US)
        format.timeZone = java.util.TimeZone.getDefault()
        dateFormat.timeZone = java.util.TimeZone.getDefault()
        val startD = format.format(parseDate(start)).uppercase(Locale.getDefault())
        val endD = format.format(parseDate(end)).uppercase(Locale.getDefault())
        return if(startD == endD) dateFormat.format(parseDate(start)).uppercase(Locale.getDefault())
            else "$startD - ${dateFormat.format(parseDate(end)).uppercase(Locale.getDefault())}"
    }

    /**
     * Returns epoch milliseconds from parseUtc, or 0 after logging when parsing throws, so callers
     * never see the exception.
     */
    private fun parseDate(value: String): Long {
        try {
            return parseUtc(value)
        } catch (e: Exception) {
            Log.e(value::class.simpleName ?: "Anonymous", "Can't parse first date")
        }
        try {
            return parseUtc(value)
        } catch (e: Exception) {
            Log.e(value::class.simpleName ?: "Anonymous", "Can't parse second date")
        }
        return 0
    }

    /**
     * Under a full day it prints both clock times lowercased, such as 9:05am - 10:30am; otherwise
     * 90,000,000 ms, for example, gives 1 day 1 hr 0 min.
     */
    fun formatDuration(start: String, end: String): String {
        val duration = parseDate(end) - parseDate(start)

        val days = TimeUnit.MILLISECONDS.toDays(duration)
        val hours = TimeUnit.MILLISECONDS.toHours(duration) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60

        if (days == 0L) {
            val format = java.text.SimpleDateFormat("h:mma", java.util.Locale.US)
            return "${format.format(parseDate(start)).lowercase(Locale.getDefault())} - ${format.format(parseDate(end)).lowercase(Locale.getDefault())}"
        }

        return "$days day $hours hr $minutes min"
    }

    /**
     * Drops zero day and hour parts but always keeps minutes: 125 minutes gives (2 hr 5 min - Fees
     * included).
     */
    fun formatRideFareDetails(start: String, end: String): String {
        val duration = parseDate(end) - parseDate(start)

        val days = TimeUnit.MILLISECONDS.toDays(duration)
        val hours = TimeUnit.MILLISECONDS.toHours(duration) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60

        return "(${(if (days == 0.toLong()) "" else "$days day ")}${if(hours == 0.toLong()) "" else "$hours hr "}${minutes} min - Fees included)"
    }

    /**
     * Sums amounts by case-insensitive label match, so repeated labels add up and one line can
     * feed several buckets. Driving fee at $12.50 adds 12.5 to drive and subtotal; Sales tax adds
     * only to tax; Insurance adds to subtotal and to its own key, kept in original case. A null
     * amount counts as 0.0, but a non-numeric one throws.
     */
    fun getPaymentValues(paymentDisplay: List<PaymentDisplay>): Map<String, Double> {
        val values: MutableMap<String, Double> = mutableMapOf()
        paymentDisplay.forEach { pd ->
            val amount: Double = pd.amount?.replace("$", "")?.toDouble() ?: 0.0
            val addTo: (String) -> Unit = { key -> values[key] = (values[key] ?: 0.0) + amount}
            val valName: String = pd.display?.lowercase(Locale.getDefault()) ?: ""
            if (valName.contains("tax")) addTo("tax")
            if (valName.contains("driving")) addTo("drive")
            if (valName.contains("park")) addTo("park")
            if (valName.contains("shared")) addTo("shared")
            if (valName.contains("credits")) addTo("credits")
            if (!listOf("tax", "credits", "shared").any {valName.contains(it)} ) addTo("subtotal")
            if (!listOf("tax", "credits", "shared", "driving", "park").any {valName.contains(it)} ) addTo(pd.display ?: "")
        }
        return values
    }

    fun getPaymentValue(paymentDisplay: List<PaymentDisplay>, regex: String): Double {
        // Matches the argument as a plain substring of the lowercased label, returning the first
        // hit's amount, or 0.0 when nothing matches or it won't parse.
        return paymentDisplay.firstOrNull { it.display?.lowercase(Locale.getDefault())?.contains(regex) ?: false }
            ?.amount?.replace("$", "")?.toDoubleOrNull() ?: 0.0
    }

    override fun onBackArrowPressed() {
        analyticsModel.onClick("3-k-ride-receipt", "back_button")
    }

    /**
     * Only records analytics; the email itself is sent by emailReceipt.
     */
    override fun onReceiptEmailRequested() {
        analyticsModel.onClick("3-k-ride-receipt", "email_receipt")
    }
}
