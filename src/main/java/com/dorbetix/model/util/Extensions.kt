package com.dorbetix.model.util

import android.location.Location
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.services.dorbetix.clients.RNHttpException
import com.dorbetix.model.services.dorbetix.endpoints.RideCar

import io.reactivex.disposables.Disposable

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.reflect.KClass

/**
 * add a tag getter to {@code KClass}
 */
fun <T : Any> KClass<T>.getTag() = simpleName ?: "Anonymous"


fun Throwable.log(tag: String, messagePrefix: String = "Error") {
    Log.e(tag, "$messagePrefix: $message", this)
}


/**
 * The quoted 'Z' is a literal, so every formatter using these patterns must set the UTC zone
 * itself.
 */
const val UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
const val UTC_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'"
/**
 * Convert a date to UTC string, without milli seconds.  UTC is represented by trailing Z as in {@code 2019-01-30T03:30:08Z}
 */
fun Date.toUtcNoMillis(): String =
        SimpleDateFormat(UTC_DATE_FORMAT_NO_MILLIS, Locale.US).let {
            // Without this the device zone would be written under a literal Z suffix.
            it.timeZone = TimeZone.getTimeZone("UTC")
            it.format(this) }

/**
 * Format this long as a timestamp that includes time zone bias
 *
 * @see parseUtcDate
 */
const val TIME_ZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
fun Long.formatToDate(): String = TIME_ZONE_DATE_FORMAT.let {
    val sdf = SimpleDateFormat(it, Locale.US)
    sdf.timeZone = TimeZone.getDefault()
    sdf.format(Date(this))
}

/**
 * Format this long as a timestamp that doesn't include time zone offset
 *
 * @see parseUtcDate
 */
const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"
fun Long.formatTimestamp(): String = TIMESTAMP_FORMAT.let {
    val sdf = SimpleDateFormat(it, Locale.US)
    sdf.timeZone = TimeZone.getDefault()
    sdf.format(Date(this))
}

/**
 * Format this Long as a UTC date format, without millis
 *
 * @see toUtcNoMillis
 * @see parseUtc
 */
fun Long.formatUtc() = Date(this).toUtcNoMillis()
/**
 * Parse a UTC formatted string.
 *
 * If date is not in a supported format, current time is returned.
 *
 * @receiver UTC formatted date-string ending in Z.  Can be with or without milli seconds.
 * @return UTC time in millis.
 *
 */
fun String?.parseUtc() = parseUtcDate().time

/**
 * Null or any string the regex rejects returns the current time, not an error; null is matched as
 * the text "null". The regex checks only the time part, so parse can still throw ParseException.
 */
fun String?.parseUtcDate(): Date {
    // This is a simple date parser that supports UTC date strings with or without millis
    val regex = Regex("(^.*T\\d{2}:\\d{2}:\\d{2}?\\.\\d{1,9}Z$)|(^.*T\\d{2}:\\d{2}:\\d{2}?Z$)")
    val groups = regex.find(this.toString())?.groups
    Log.d("Extensions.parseUtcDate", "string to parse '$this' ")
    return when {
        groups?.get(1) != null -> SimpleDateFormat(UTC_DATE_FORMAT, Locale.US).run {
            timeZone = TimeZone.getTimeZone("UTC")
            parse(this@parseUtcDate.toString().replace(Regex("(\\.\\d{3})\\d+Z$"), "\$1Z"))
        }
        groups?.get(2) != null -> SimpleDateFormat(UTC_DATE_FORMAT_NO_MILLIS, Locale.US).run {
            timeZone = TimeZone.getTimeZone("UTC")
            parse(this@parseUtcDate)
        }
        else -> Date()
    }

}

/**
 * The +1 is removed only when it begins the raw string, before trimming. The country-aware
 * overload needs API 21.
 */
fun phoneFormat(phone: String): String =
        //Strip off leading +1 from USA phone numbers
        phone.removePrefix("+1").trim().replace("-", "").let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                PhoneNumberUtils.formatNumber(it, Locale.getDefault().country)
            else
                PhoneNumberUtils.formatNumber(it)
        }


const val CANT_PARSE_EXCEPTION_MESSAGE = "Couldn't parse exception"
fun String?.json2Error(): RNException {
    try {
        // Gson parse failures give a generic "ERR" exception rather than propagating.
        val exception = Gson().fromJson(this, RNException::class.java)
        return exception
    } catch (e: Exception) {
        return RNException("ERR", CANT_PARSE_EXCEPTION_MESSAGE, mapOf<String, String>())
    }
}

fun String?.json2RNHttpError(): RNHttpException {
    try {
        val exception = Gson().fromJson(this, RNHttpException::class.java)
        return exception
    } catch (e: Exception) {
        // Fallback timestamp is the current epoch millis as a decimal string.
        return RNHttpException(timestamp = Date().time.toString(), errors = listOf(mapOf<String, String>(Pair("message",
                CANT_PARSE_EXCEPTION_MESSAGE))))
    }
}

/**
 * formats a date to the specified string.
 *
 * @param format
 */
fun Date.toFormat(format: String): String {
    // No zone is set, so the device's default time zone is used.
    val dateFormatter = SimpleDateFormat(format, Locale.US)
    return dateFormatter.format(this)
}


/**
 * Conditional function that checks if a [Disposable] is null or disposed
 *
 * @return true if the [Disposable] is null or disposed
 *
 */
fun Disposable?.nullOrDisposed() = this == null || isDisposed

/**
 * Conditional function that checks if the [Disposable] is null or disposed
 * and executes the passed block if the condition is met.
 *
 * @param block code to be executed if the condition is met.
 *
 * @see nullOrDisposed uses
 */
fun Disposable?.ifNullOrDisposed(block: () -> Unit) {
    if (nullOrDisposed())
        block()
}

/**
 * Only latitude and longitude are set; other Location fields keep their defaults.
 */
fun LatLng.toLocation(provider: String = "") =
        Location(provider).also { location ->
            location.latitude = latitude
            location.longitude = longitude
        }

fun Location.toLatLng() = LatLng(latitude, longitude)

fun RideCar.toLatLng() = LatLng(latitude, longitude)
// TODO consider Disposable?.isDisposed extension method

/* Kotlin/Java uses General-Category values to define character classes for regular expressions
   Decimal digits are characters in the nd category 0...9
*/

/**
 * Convert a String representing a timestamp in some format to EPOCH
 *
 * @param format - the format of the input date.  Default is UTC_DATE_FORMAT
 * @param timeZone - the time zone of the input date.  Default is UTC
 */
@Throws(ParseException::class)
fun String?.timestamp(
        format: String? = null,
        timeZone: TimeZone? = null)
        : Long {
    // Null or blank gives 0 instead of throwing; other unparseable text throws ParseException.
    // With the defaults, "1970-01-01T00:00:01.000Z" gives 1000.
    if (this == null || this.isBlank()) return 0
    return SimpleDateFormat(format ?: UTC_DATE_FORMAT, Locale.US).run {
        this.timeZone = timeZone ?: TimeZone.getTimeZone("UTC")
        parse(this@timestamp)
    }.time
}

/**
 * Convert a ByteArray to a hex representation of that array where each byte is represented by two hex chars, e.g. {@code [16,32] -> "1020"}
 */
private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
fun ByteArray.toHex() = StringBuffer().also { ret ->
    forEach {
        val i = it.toInt()
        // Infix calls bind left to right, so this is (i and 0xF0) ushr 4; the masks also drop sign
        // extension, so byte -1 gives "ff".
        ret.append(HEX_CHARS[i and 0xF0 ushr 4])
        ret.append(HEX_CHARS[i and 0x0F])
    }
}.toString().toLowerCase()

/**
 * Create an MD5 hash of the string.
 *
 * @return 32 char hex MD5 hash
 */
@Throws(NoSuchAlgorithmException::class)
fun String.toMD5(): String {
    val digest = MessageDigest.getInstance("MD5")
    // toByteArray encodes as UTF-8, so the hash covers the UTF-8 bytes.
    digest.update(toByteArray())
    return digest.digest().toHex()
}

/**
 * Format this Int as US Dollar currency
 *
 * e.g. {@code int(900).fareFormat -> $900.00}
 *
 * @receiver the value to format to US Dollar.  Unit is USD.
 */
fun Int.fareFormat(): String = NumberFormat.getCurrencyInstance(Locale.US).format(this)


fun VisibleRegion.toLatLng(): LatLng = latLngBounds.center.let { LatLng(it.latitude, it.longitude) }

/**
 * Name match is exact and case-sensitive; a missing field or unmatched value falls back to unknown
 * and logs a warning.
 */
private inline fun <reified E : Enum<E>> JsonObject.getEnum(name: String, unknown: E) =
        enumValues<E>().find { it.name == get(name)?.asString }
                ?: unknown.also {
                    Log.w("PubNubParse", "unexpected value '${get(name)?.asString}' of type ${E::class.simpleName ?: "Anonymous"}" +
                            " in message field $name")
                }

fun JsonObject.getStringOrEmpty(name: String) = get(name)?.asString ?: ""

/**
 * Parsed with TIMESTAMP_FORMAT as UTC, since no zone is passed. A missing field or unparseable
 * text yields default, evaluated per call; a blank string yields 0.
 */
fun JsonObject.getTimestamp(name: String, default: Long = System.currentTimeMillis()) =
        get(name)?.asString?.let { timestampString ->
            try {
                timestampString.timestamp(TIMESTAMP_FORMAT)
            } catch (e: ParseException) {
                Log.e("PubNubParse", "unparseable $name '$timestampString'")
                default
            }
        } ?: default.also { Log.e("PubNubParse", "missing expected $name") }

// The same helpers called with the receiver passed as the first argument.

@JvmName("logError")
fun log(throwable: Throwable, tag: String, messagePrefix: String = "Error") = throwable.log(tag, messagePrefix)

@JvmName("parseUtcOf")
fun parseUtc(date: String?) = date.parseUtc()

@JvmName("parseUtcDateOf")
fun parseUtcDate(date: String?) = date.parseUtcDate()

@JvmName("toFormatOf")
fun toFormat(date: Date, format: String) = date.toFormat(format)

@JvmName("fareFormatOf")
fun fareFormat(fare: Int) = fare.fareFormat()

@JvmName("ifNullOrDisposedOf")
fun ifNullOrDisposed(disposable: Disposable?, block: () -> Unit) = disposable.ifNullOrDisposed(block)

@JvmName("formatToDateOf")
fun formatToDate(time: Long) = time.formatToDate()

@JvmName("formatUtcOf")
fun formatUtc(time: Long) = time.formatUtc()
