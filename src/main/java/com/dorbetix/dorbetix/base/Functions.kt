/*
 * Holds helpers for images, map markers and dates: loading a possibly blank image URL into an
 * ImageView through Picasso with a fallback drawable, turning a drawable resource into a map
 * BitmapDescriptor, and reformatting UTC server timestamps. For markers,
 * bitmapDescriptorFromVector calls the private getBitmap(context, id), which picks one of two
 * drawing overloads by drawable type. The functions share no state.
 */
package com.dorbetix.dorbetix.base

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.util.Log
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.dorbetix.model.util.toFormat
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import java.util.Locale
import java.util.TimeZone

/**
 * A null or blank URL skips Picasso: the fallback is set directly and success runs at once on the
 * calling thread. Otherwise Picasso shows the fallback on failure and then calls error.
 */
fun PicassoLoad(url: String?, view: ImageView, @DrawableRes fallback: Int, context: Context, success: () -> Unit = {}, error: () -> Unit = {}, transformation: Transformation? = null) {
    if (url.isNullOrBlank()) {
        view.setImageResource(fallback)
        success()
    } else {
        val builder = Picasso.with(context).load(url)
        (if (transformation != null) builder.transform(transformation) else builder)
                .error(fallback)
                .into(view, object : Callback {
                    override fun onSuccess() {
                        success()
                    }

                    override fun onError() {
                        error()
                    }
                })
    }
}

fun bitmapDescriptorFromVector(context: Context, @DrawableRes resId: Int): BitmapDescriptor {
    return BitmapDescriptorFactory.fromBitmap(getBitmap(context, resId))
}

/**
 * The JvmName is needed because on the JVM this extension compiles to (Context, Int), the same
 * signature as the top-level function above.
 */
@JvmName("bitmapDescriptorFromVectorOf")
fun Context.bitmapDescriptorFromVector(@DrawableRes resId: Int): BitmapDescriptor = bitmapDescriptorFromVector(this, resId)

/**
 * The lint suppression covers the VectorDrawable type check, since that class needs API 21.
 */
@SuppressLint("NewApi")
private fun getBitmap(context: Context, @DrawableRes drawableResId: Int): Bitmap {
    // A null drawable matches none of the type checks and so reaches the IllegalArgumentException
    // branch.
    val drawable = ContextCompat.getDrawable(context, drawableResId)
    return when (drawable) {
        is BitmapDrawable -> drawable.bitmap
        is VectorDrawableCompat -> getBitmap(drawable)
        is VectorDrawable -> getBitmap(drawable)
        else -> throw IllegalArgumentException("Unsupported drawable type.")
    }
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
    // The bitmap takes the drawable's intrinsic size; a zero or negative size makes createBitmap
    // throw.
    val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The bounds must cover the whole canvas, or draw renders at the drawable's old bounds, which
    // may be empty.
    vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
    vectorDrawable.draw(canvas)
    return bitmap
}

private fun getBitmap(vectorDrawable: VectorDrawableCompat): Bitmap {
    val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
    vectorDrawable.draw(canvas)
    return bitmap
}


/* Example
"2019-03-13T00:00:00Z"
*/
fun getFormattedDate(serverDate: String): String {
    // The pattern with milliseconds is tried first and the one without is the fallback. For
    // example, "2019-03-13T00:00:00Z" fails the first pattern at the missing '.', then parses with
    // the second.
    return try {
        val simpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // 'Z' is quoted, so it is matched as literal text and is not read as an offset; the zone
        // must therefore be set to UTC by hand.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = simpleDateFormat.parse(serverDate)
        date.toFormat("MM/dd/yy")
    } catch (e: Exception) {
        try {
            val simpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = simpleDateFormat.parse(serverDate)
            date.toFormat("MM/dd/yy")
        } catch (e: Exception) {
            // If both patterns fail, the error is logged and "?" is returned instead of throwing.
            Log.e("getFormattedDate", "Malformed date format '$serverDate'")
            "?"
        }
    }
}
