/*
 * Collects Kotlin extension helpers for the Android UI layer: view visibility and soft keyboard
 * control, clickable text spans, edit text listeners and validation icons, ConstraintLayout
 * regrouping, number and duration formatting, polyline decoding, view snapshots and route markers
 * on a Google map. Each helper keeps no state of its own and acts only on its receiver and
 * arguments. Every link opener ends in Context.openLink(String?), which adds a missing scheme and
 * starts a view intent. The visibility helpers and decodePoly also come as plain functions that
 * delegate to the extension forms.
 */
package com.dorbetix.dorbetix.base

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText
import com.dorbetix.model.business.Trip
import com.dorbetix.model.util.letBoth
import com.dorbetix.model.util.parseUtc
import com.dorbetix.dorbetix.R
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.reflect.KClass

/**
 * Copies only latitude and longitude; altitude, accuracy and time are dropped.
 */
internal fun Location.toLatLng() = LatLng(latitude, longitude)

/**
 * simpleName is null for anonymous classes, which then all share the tag "Anonymous".
 */
internal fun <T : Any> KClass<T>.getTag(): String = this.simpleName ?: "Anonymous"

internal fun View.log(tag: String) {
    if (this is ViewGroup) {
    }
}

/**
 * Infix, so callers can write view visibleOrGone flag; false removes the view from layout, while
 * visibleOrHidden keeps its space.
 */
internal infix fun View.visibleOrGone(show: Boolean) = if (show) visible() else gone()

internal fun View.visibleOrHidden(show: Boolean) = if (show) visible() else invisible()

internal fun View.visible() {
    visibility = View.VISIBLE
}

internal fun View.invisible() {
    visibility = View.INVISIBLE
}

internal fun View.gone() {
    visibility = View.GONE
}

internal fun View.isVisible(): Boolean = visibility == View.VISIBLE

/**
 * Function forms of the visibility helpers above, for callers that pass the view as argument.
 */
@JvmName("visibleView")
internal fun visible(view: View) = view.visible()

@JvmName("invisibleView")
internal fun invisible(view: View) = view.invisible()

@JvmName("goneView")
internal fun gone(view: View) = view.gone()

@JvmName("visibleOrGoneView")
internal fun visibleOrGone(view: View, show: Boolean) = view.visibleOrGone(show)

@JvmName("visibleOrHiddenView")
internal fun visibleOrHidden(view: View, show: Boolean) = view.visibleOrHidden(show)

/**
 * When isValid is false nothing happens, so callers can pass a validation result straight through;
 * focus is requested before showSoftInput, which acts on the focused view.
 */
internal fun View.openKeyboard(isValid: Boolean = true) {
    if (isValid) {
        requestFocus()
        val inputMethodManager = this.context
                                 .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager!!.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/**
 * Hides the keyboard for the window this view is attached to, with no extra flags.
 */
internal fun View.closeKeyboard() {
    val inputMethodManager = this.context
                             .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager!!.hideSoftInputFromWindow(
            applicationWindowToken,
            0
    )
}

/**
 * Each link text is found by its first occurrence in content, and its span covers exactly
 * linkText.length characters from there. A tap opens the URL first and then runs the matching
 * action; the actions default to empty lambdas and are skipped when null.
 */
internal fun TextView.spanClickableText(
        content: String,
        linkText1: String,
        url1: String,
        action1: (() -> Unit)? = {},
        linkText2: String,
        url2: String,
        action2: (() -> Unit)? = {}
) {
    val string = SpannableString(content)

    val span1 = object : ClickableSpan() {
        override fun onClick(widget: View?) {
            context.openLink(url1)
            action1?.invoke()
        }
    }

    val span2 = object : ClickableSpan() {
        override fun onClick(widget: View?) {
            context.openLink(url2)
            action2?.invoke()
        }
    }
    val indexText1Start = content.indexOf(linkText1)
    val indexText1End = indexText1Start + linkText1.length

    val indexText2Start = content.indexOf(linkText2)
    val indexText2End = indexText2Start + linkText2.length

    string.apply {
        setSpan(span1, indexText1Start, indexText1End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(span2, indexText2Start, indexText2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = string
    // LinkMovementMethod is what sends taps to the ClickableSpans; without it the spans are drawn
    // but never clicked.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Works on the text already set on the view. Blank text, or text without the label, is left
 * unchanged and no movement method is set.
 */
internal fun TextView.spanClickableText(label: String, onClick: () -> Unit) {

    text.takeIf { it.isNotBlank() }
    ?.run {
        if (text.contains(label)) {
            val spannableString = (Spannable.Factory.getInstance().newSpannable(text) as Spannable)

            // The label is matched literally, so characters like '.' or '(' in it have no
            // regex meaning. Every match gets its own span, ending label.length chars
            // after the match start.
            Regex.fromLiteral(label).findAll(text).forEach {
                spannableString.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View?) {
                                onClick.invoke()
                            }
                        },
                        it.range.first,
                        it.range.first + label.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            text = spannableString
            movementMethod = LinkMovementMethod.getInstance()
        }
    }
}

/**
 * Same as the callback form, with the callback opening url in a browser through openLink.
 */
internal fun TextView.spanClickableText(label: String, url: String) {
    spanClickableText(label) {
        context.openLink(url)
    }
}


/**
 * Both drawables get the check icon's intrinsic size, so the invalid state shows a transparent
 * image of the same size in the end slot. This keeps the text width steady when the check appears
 * or goes away. If the check icon fails to load, the transparent one gets size 0 by 0.
 */
internal fun EditText.drawValidationCheck(isValid: Boolean = true) {
    val drawableCompat = ContextCompat.getDrawable(context, R.drawable.ic_validate_textfield)
    drawableCompat?.setBounds(
            0,
            0,
            drawableCompat.intrinsicWidth,
            drawableCompat.intrinsicHeight
    )

    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_transparent)
    drawable?.setBounds(0, 0, drawableCompat?.intrinsicWidth ?: 0, drawableCompat?.intrinsicHeight ?: 0)

    if (isValid) {
        setCompoundDrawables(null, null, drawableCompat, null)
    } else {
        setCompoundDrawables(null, null, drawable, null)
    }
}

internal fun EditText.value(): String = text.toString()

internal fun EditText.setFocus(isValid: Boolean) {
    if (isValid) {
        requestFocus()
    }

}

/**
 * Clears first so focus lands on an empty field.
 */
internal fun EditText.clearAndFocus() {
    text.clear()
    requestFocus()
}

/**
 * setOnEditorActionListener keeps one listener, so calling this and onEditorActionDone on the same
 * field leaves only the last. The listener returns true for every action, so non-matching actions
 * are consumed too.
 */
internal fun EditText.onEditorActionNext(block: (textView: TextView) -> Unit) {
    this.setOnEditorActionListener { view, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            block(view)
        }
        true
    }
}

/**
 * Runs block only for IME_ACTION_GO; like the other two helpers it replaces any earlier listener
 * and consumes all actions.
 */
internal fun EditText.onEditorActionGo(block: (textView: TextView) -> Unit) {
    this.setOnEditorActionListener { view, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_GO) {
            block(view)
        }
        true
    }
}

/**
 * Runs block only for IME_ACTION_DONE; any other action id is still consumed without calling
 * block.
 */
internal fun EditText.onEditorActionDone(block: (textView: TextView) -> Unit) {
    this.setOnEditorActionListener { view, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            block(view)
        }
        true
    }
}

/**
 * A default DecimalFormat uses the default locale's grouping and separators and keeps at most
 * three fraction digits, so 2.5 gives "2.50", 0.125 gives "0.125" and 1234.5 gives "1,234.50" in
 * an English locale.
 */
internal fun Double.formatDecimal(): String {
    val floatFormat = DecimalFormat()
    floatFormat.minimumFractionDigits = 2

    // Always Show 0.5 with 0 before decimal
    floatFormat.minimumIntegerDigits = 1
    return floatFormat.format(this)
}

/**
 * Pins top to the parent's top, start and end, and bottom to the parent's bottom, start and end.
 * It then links them to each other in both directions with margin, which makes a vertical chain of
 * the two views. Cloning first keeps every other constraint of the layout, and applyTo writes the
 * result back. Both ids must be direct children of this layout.
 */
internal fun ConstraintLayout.groupVertically(top: Int, bottom: Int, margin: Int = 0) {
    val cs = ConstraintSet().apply {
        clone(this@groupVertically)
    }
    cs.connect(
            /* startID = */ top,
            /* startSide = */ ConstraintSet.TOP,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.TOP,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ top,
            /* startSide = */ ConstraintSet.BOTTOM,
            /* endID = */ bottom,
            /* endSide = */ ConstraintSet.TOP,
            /* margin = */ margin
    )
    cs.connect(
            /* startID = */ top,
            /* startSide = */ ConstraintSet.START,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.START,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ top,
            /* startSide = */ ConstraintSet.END,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.END,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ bottom,
            /* startSide = */ ConstraintSet.TOP,
            /* endID = */ top,
            /* endSide = */ ConstraintSet.BOTTOM,
            /* margin = */ margin
    )
    cs.connect(
            /* startID = */ bottom,
            /* startSide = */ ConstraintSet.BOTTOM,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.BOTTOM,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ bottom,
            /* startSide = */ ConstraintSet.END,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.END,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ bottom,
            /* startSide = */ ConstraintSet.START,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.START,
            /* margin = */ 0
    )
    cs.applyTo(this)
}

/**
 * The horizontal twin of groupVertically: both views are pinned to the parent's top and bottom.
 * start is tied to the parent's start and end to the parent's end, and the two are linked to each
 * other both ways with margin, which makes a horizontal chain.
 */
internal fun ConstraintLayout.groupHorizontally(start: Int, end: Int, margin: Int = 0) {
    val cs = ConstraintSet().apply {
        clone(this@groupHorizontally)
    }
    cs.connect(
            /* startID = */ start,
            /* startSide = */ ConstraintSet.TOP,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.TOP,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ start,
            /* startSide = */ ConstraintSet.BOTTOM,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.BOTTOM,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ start,
            /* startSide = */ ConstraintSet.START,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.START,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ start,
            /* startSide = */ ConstraintSet.END,
            /* endID = */ end,
            /* endSide = */ ConstraintSet.START,
            /* margin = */ margin
    )

    cs.connect(
            /* startID = */ end,
            /* startSide = */ ConstraintSet.TOP,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.TOP,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ end,
            /* startSide = */ ConstraintSet.BOTTOM,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.BOTTOM,
            /* margin = */ 0
    )
    cs.connect(
            /* startID = */ end,
            /* startSide = */ ConstraintSet.START,
            /* endID = */ start,
            /* endSide = */ ConstraintSet.END,
            /* margin = */ margin
    )
    cs.connect(
            /* startID = */ end,
            /* startSide = */ ConstraintSet.END,
            /* endID = */ ConstraintSet.PARENT_ID,
            /* endSide = */ ConstraintSet.END,
            /* margin = */ 0
    )
    cs.applyTo(this)
}

/**
 * Integer division truncates and the result is at least 1, so 30 gives 1, 150 gives 2 and 0 or
 * negatives give 1.
 */
internal fun Int.secToMin(): Int {
    val min: Int = max(this / 60, 1)
    return min
}

/**
 * Values of 3600 and above are divided by 60 first, so the result reads hours:minutes instead of
 * minutes:seconds. For example, 3661 gives 61, so "01:01", and 125 gives "02:05".
 */
internal fun Long.formatSeconds(): String {
    val secondsForMinutes: Long
    if (this >= 3600)
        secondsForMinutes = this / 60
    else
        secondsForMinutes = this
    val sec = secondsForMinutes % 60
    // Minutes wrap at 60, so below 3600 the minute part is at most 59; for example 3599 gives
    // "59:59".
    val min = secondsForMinutes/60 % 60
    return String.format("%02d:%02d", min,sec)
}


/**
 * Decodes the encoded polyline algorithm format. Each character minus 63 yields a 6-bit chunk: its
 * low 5 bits carry data, least significant first, and 0x20 means another chunk follows. Latitude
 * and longitude alternate, so the input must hold complete pairs.
 */
internal fun String.decodePoly(): List<LatLng> {
    val encoded: String = this
    val poly = ArrayList<LatLng>()
    var index = 0
    val len = encoded.length
    var lat2 = 0
    var lng2 = 0

    while (index < len) {
        var b: Int
        var shift = 0
        var result = 0
        do {
            b = encoded[index++].code - 63
            result = result or (b and 0x1f shl shift)
            shift += 5
        } while (b >= 0x20)
        // Undoes the zigzag sign: odd values are negative, so 3 becomes inv(1) = -2 and 4 becomes
        // 2.
        val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
        // Each value is a delta from the previous point, so the running totals give absolute
        // coordinates.
        lat2 += dlat

        shift = 0
        result = 0
        do {
            b = encoded[index++].code - 63
            result = result or (b and 0x1f shl shift)
            shift += 5
        } while (b >= 0x20)
        val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
        lng2 += dlng

        // Coordinates are stored as integers scaled by 1E5, so a total of 3850000 becomes 38.5
        // degrees.
        val latLng = LatLng(lat2.toDouble() / 1E5, lng2.toDouble() / 1E5)
        poly.add(latLng)
    }
    return poly
}

/**
 * Gets its own JVM name because the String receiver of decodePoly would otherwise give the same
 * signature.
 */
@JvmName("decodePolyOf")
internal fun decodePoly(encoded: String): List<LatLng> = encoded.decodePoly()

internal fun Context.openLink(@StringRes link: Int) {
    openLink(getString(link))
}

internal fun Context.openLink(link: CharSequence?) {
    openLink(link?.toString())
}

internal fun Context.openLink(link: String?) {
    link?.let {
        val uri = Uri.parse(it)
        val validatedUri = when {
            it.startsWith("http://") || it.startsWith("https://") -> uri
            else -> Uri.parse("http://$it")
        }
        val intent = Intent(Intent.ACTION_VIEW, validatedUri)

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }
}

/**
 * Measuring with UNSPECIFIED lets the view size itself to its content, and layout places it at the
 * origin. Without both steps measuredWidth and measuredHeight can be 0, and createBitmap rejects a
 * zero size.
 */
internal fun View.bitmap(): Bitmap {
    this.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    this.layout(0, 0, this.measuredWidth, this.measuredHeight)
    this.buildDrawingCache()
    val bitmap =
            Bitmap.createBitmap(this.measuredWidth, this.measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
    val bgDrawable = this.background
    if (bgDrawable != null) {
        bgDrawable.draw(canvas)
    }
    this.draw(canvas)
    return bitmap
}

/**
 * Division truncates toward zero before 1 is added. With 90,000 ms left the result is 2; with
 * 30,000 ms left it is 1; an ETA 30 seconds in the past still gives 1.
 */
internal fun Trip.Matched.etaToMinutes(): Long =
        ((parseUtc(eta) - System.currentTimeMillis()) / 60000) + 1

internal fun Context.featureComingSoon() {
    Toast.makeText(this, R.string.feature_unavailable, Toast.LENGTH_SHORT).show()
}

/**
 * Draws nothing unless both points are given. The two drawables are passed to the block through
 * letBoth, which then adds the pickup and destination markers and frames the camera on the route.
 */
fun GoogleMap.drawRouteMarkers(context: Context, start: LatLng?, end: LatLng?) {
    if (start != null && end != null) {
        val markerPickupResource =
                ContextCompat.getDrawable(context, R.drawable.ic_ride_summary_pickup)
        val markerDestinationResource =
                ContextCompat.getDrawable(context, R.drawable.ic_ride_summary_destination)
        // Renders a drawable into a bitmap usable as a marker icon
        val toBitmapDescriptor = { drawable: Drawable ->
            val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
        letBoth(
                markerPickupResource,
                markerDestinationResource
        ) { markerPickup, markerDestination ->
            addMarker(
                    MarkerOptions().position(start)
                    .icon(toBitmapDescriptor(markerPickup))
            )
            addMarker(
                    MarkerOptions().position(end)
                    .icon(toBitmapDescriptor(markerDestination))
            )

            val routeBounds = with(LatLngBounds.builder()) {
                include(start)
                include(end)
                build()
            }
            // Padding 0 fits both points exactly to the map edges, and the next step zooms out one
            // level so the markers are not cut off. newLatLngBounds without a size requires that
            // the map has already been laid out.
            moveCamera(
                    CameraUpdateFactory.newLatLngBounds(routeBounds, 0)
            )
            moveCamera(
                    CameraUpdateFactory.zoomTo(cameraPosition.zoom - 1)
            )
        }
    }
}

/**
 * Returning false from onCreateActionMode stops the selection action mode from starting, so no
 * cut, copy or paste menu appears. Turning off long click and selection then blocks the gesture
 * that would open it.
 */
internal fun TextInputEditText.disableCopyPaste() {
    // Disable context/action menu actions when selecting a long-click
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean = false

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode?) {

        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean = false
    }

    // Disable long press to select
    isLongClickable = false
    setTextIsSelectable(false)
}
