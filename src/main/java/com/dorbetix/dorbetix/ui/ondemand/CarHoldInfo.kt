/*
 * A ConstraintLayout panel inflates a hold-info layout and shows or hides its groups, buttons and
 * texts according to a HoldPanelState. Callers register click handlers through the on* methods,
 * and the cancel and end-trip handlers are kept in fields. Each call to showState records
 * currentState and, in four states, rebinds the one cancel button to one of those two fields.
 * currentState is then read by updateTimer to pick the timer colour, and it is passed to the swipe
 * lock and unlock callbacks. The timer's layout colour is captured once after inflation so the red
 * highlight can be undone.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.PicassoLoad
import com.dorbetix.dorbetix.base.formatSeconds
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.ui.custom.SwipeButton

class CarHoldInfo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * The listeners call these fields at click time, not when they are bound. A handler registered
     * after showState is still used, and until one is registered a click does nothing.
     */
    private var cancelCallback: () -> Unit = {}
    private var endTripCallback: () -> Unit = {}
    /**
     * This holds until the first showState call. Before that, updateTimer and the swipe callbacks
     * act as if the hold is Reserved.
     */
    private var currentState: HoldPanelState = HoldPanelState.Reserved
    /**
     * Read from the inflated timer in init, so it stores the colour from the layout, not any red
     * set later by updateTimer.
     */
    private val originalTimerColor: Int

    /**
     * The setter writes straight to signalBtn. enableControls writes the same property without
     * updating this field, so whichever runs last decides the button's state and this field can
     * disagree with it.
     */
    var isSignalEnable: Boolean = true
        set(value) {
            field = value
            findViewById<android.widget.Button>(R.id.signalBtn).isEnabled = value
        }

    init {
        // attachToRoot is true, so the layout's views become children of this panel. Every
        // findViewById in this class depends on that.
        LayoutInflater.from(context).inflate(R.layout.include_car_hold_info, this, true)

        // This must come after inflate, because timerTxt does not exist before it.
        originalTimerColor = findViewById<TextView>(R.id.timerTxt).currentTextColor

        val lockIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_slider)
        val leftIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock)
        val rightIcon = ContextCompat.getDrawable(context, R.drawable.ic_unlock)

        findViewById<SwipeButton>(R.id.unlockBtn).setSliderDefaultDrawable(lockIcon)
        findViewById<SwipeButton>(R.id.unlockBtn).setLeftImage(leftIcon)
        findViewById<SwipeButton>(R.id.unlockBtn).setRightImage(rightIcon)
        findViewById<SwipeButton>(R.id.unlockBtn).setLeftText(context.getString(R.string.action_lock))
        findViewById<SwipeButton>(R.id.unlockBtn).setRightText(context.getString(R.string.action_unlock))

        // The arguments are start, top, end and bottom resources. Zero means no drawable, so only
        // the route icon is shown, at the start of the field.
        findViewById<AppCompatEditText>(R.id.enterDestination).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_button_route,
            0,
            0,
            0
        )
    }

    /**
     * The URL, the target ImageView and the missing-car drawable are all handed to PicassoLoad.
     * The plate and address texts are set directly.
     */
    fun setCarDetails(plate: String, url: String, address: String) {
        PicassoLoad(url, findViewById<ImageView>(R.id.carImage), R.drawable.img_car_image_missing, context)
        findViewById<TextView>(R.id.licenseText).text = plate
        findViewById<TextView>(R.id.carAddress).text = address
    }

    /**
     * The colour depends on currentState at the moment of the call. After showState changes the
     * state, the colour only updates on the next updateTimer call.
     */
    fun updateTimer(seconds: Long) {
        findViewById<TextView>(R.id.timerTxt).text = seconds.formatSeconds()
        // Highlight the timer in red during the last five minutes of a pending hold
        if (seconds <= 300 && (currentState == HoldPanelState.Reserved || currentState == HoldPanelState.PinRequested)) {
            findViewById<TextView>(R.id.timerTxt).setTextColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.holo_red_dark
                )
            )
        } else {
            findViewById<TextView>(R.id.timerTxt).setTextColor(originalTimerColor)
        }
    }

    /**
     * Every branch sets all four groups, so the result does not depend on the previous state. Only
     * Other reads error, and only Booked and Parked set modeLabel. Other, Expired and Unavailable
     * leave the cancel button's text and listener as they were, and they hide the controlButtons
     * group instead.
     */
    fun showState(message: HoldPanelState, error: RNException?) {
        currentState = message
        when (message) {
            HoldPanelState.Reserved -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.VISIBLE
                // INVISIBLE keeps the booked labels' space in the layout. GONE, used for the
                // expired group, gives up that space.
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.GONE
                findViewById<Group>(R.id.controlButtons).visible()
                findViewById<android.widget.Button>(R.id.signalBtn).visible()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<android.widget.Button>(R.id.cancelBtn).text =
                    context.getText(R.string.action_cancel)
                findViewById<android.widget.Button>(R.id.cancelBtn).setOnClickListener {
                    cancelCallback()
                }
                findViewById<Group>(R.id.expirationButtons).gone()
            }

            // Same as Reserved, except the signal button is hidden and the enter-PIN button is
            // shown.
            HoldPanelState.PinRequested -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.GONE
                findViewById<Group>(R.id.controlButtons).visible()
                findViewById<android.widget.Button>(R.id.signalBtn).gone()
                findViewById<android.widget.Button>(R.id.enterPin).visible()
                findViewById<android.widget.Button>(R.id.cancelBtn).text =
                    context.getText(R.string.action_cancel)
                findViewById<android.widget.Button>(R.id.cancelBtn).setOnClickListener {
                    cancelCallback()
                }
                findViewById<Group>(R.id.expirationButtons).gone()
            }

            HoldPanelState.Other -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.VISIBLE
                // A null error or a null message gives a null length, so slideTextSize returns 12f
                // and the message text is cleared. The Float goes to TextView's setter, which
                // reads it as scaled pixels.
                findViewById<TextView>(R.id.msgLargeTxt).textSize = error?.message?.length.slideTextSize()
                findViewById<TextView>(R.id.msgLargeTxt).text = error?.message
                findViewById<TextView>(R.id.msgSmallTxt).text =
                    context.getString(R.string.drive_hold_unavailable_option)
                findViewById<Group>(R.id.controlButtons).gone()
                findViewById<android.widget.Button>(R.id.signalBtn).gone()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<Group>(R.id.expirationButtons).visible()
            }

            HoldPanelState.Expired -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.VISIBLE
                findViewById<TextView>(R.id.msgLargeTxt).text = context.getString(R.string.drive_hold_expire)
                findViewById<TextView>(R.id.msgSmallTxt).text =
                    context.getString(R.string.drive_hold_expire_details)
                findViewById<Group>(R.id.controlButtons).gone()
                findViewById<android.widget.Button>(R.id.signalBtn).gone()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<Group>(R.id.expirationButtons).visible()
            }

            HoldPanelState.Unavailable -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.VISIBLE
                findViewById<TextView>(R.id.msgLargeTxt).text =
                    context.getString(R.string.drive_hold_unavailable)
                findViewById<TextView>(R.id.msgSmallTxt).text =
                    context.getString(R.string.drive_hold_unavailable_option)
                findViewById<Group>(R.id.controlButtons).gone()
                findViewById<android.widget.Button>(R.id.signalBtn).gone()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<Group>(R.id.expirationButtons).visible()
            }

            // From here on the cancel button ends the trip instead of cancelling. Booked and
            // Parked differ only in the mode label text.
            HoldPanelState.Booked -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.GONE
                findViewById<Group>(R.id.controlButtons).visible()
                findViewById<android.widget.Button>(R.id.signalBtn).visible()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<android.widget.Button>(R.id.cancelBtn).text =
                    context.getText(R.string.drive_end_trip)
                findViewById<android.widget.Button>(R.id.cancelBtn).setOnClickListener {
                    endTripCallback()
                }
                findViewById<Group>(R.id.expirationButtons).gone()
                findViewById<TextView>(R.id.modeLabel).text = context.getString(R.string.drive_trip_drive_mode)
            }

            HoldPanelState.Parked -> {
                findViewById<Group>(R.id.holdTimerGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdOnGoingLabels).visibility = View.INVISIBLE
                findViewById<Group>(R.id.holdBookedLabels).visibility = View.VISIBLE
                findViewById<Group>(R.id.holdExpiredGroup).visibility = View.GONE
                findViewById<Group>(R.id.controlButtons).visible()
                findViewById<android.widget.Button>(R.id.signalBtn).visible()
                findViewById<android.widget.Button>(R.id.enterPin).gone()
                findViewById<android.widget.Button>(R.id.cancelBtn).text =
                    context.getText(R.string.drive_end_trip)
                findViewById<android.widget.Button>(R.id.cancelBtn).setOnClickListener {
                    endTripCallback()
                }
                findViewById<Group>(R.id.expirationButtons).gone()
                findViewById<TextView>(R.id.modeLabel).text = context.getString(R.string.drive_trip_park_mode)
            }
        }
    }

    // Longer messages get a smaller text size
    private fun Int?.slideTextSize(): Float {
        // Null falls outside both ranges and so gets the smallest size. For example, 40 characters
        // gives 20f, 100 gives 16f and 200 gives 12f.
        return when {
            this in 0..64 -> 20f
            this in 65..128 -> 16f
            else -> 12f
        }
    }

    /**
     * Each call replaces the previous click listener on the destination field.
     */
    fun onEnterDestinationClicked(callBack: () -> Unit) {
        findViewById<AppCompatEditText>(R.id.enterDestination).setOnClickListener {
            callBack()
        }
    }

    fun setEnterDestination(text: String) {
        findViewById<AppCompatEditText>(R.id.enterDestination).setText(text)
    }

    fun onHelpClicked(callBack: () -> Unit) {
        findViewById<android.widget.Button>(R.id.helpBtn).setOnClickListener {
            callBack()
        }
    }

    fun onRetryClicked(callBack: () -> Unit) {
        findViewById<android.widget.Button>(R.id.retryBtn).setOnClickListener {
            callBack()
        }
    }

    /**
     * This only stores the handler. It runs when the cancel button is clicked after showState has
     * bound it in Reserved or PinRequested.
     */
    fun onCancelClicked(callBack: () -> Unit) {
        cancelCallback = callBack
    }

    /**
     * This handler runs from the cancel button only after showState has bound it in Booked or
     * Parked.
     */
    fun onEndTripClicked(callBack: () -> Unit) {
        endTripCallback = callBack
    }

    fun onSignalClicked(callBack: () -> Unit) {
        findViewById<android.widget.Button>(R.id.signalBtn).setOnClickListener {
            callBack()
        }
    }

    fun onEnterpinClicked(callBack: () -> Unit) {
        findViewById<android.widget.Button>(R.id.enterPin).setOnClickListener {
            callBack()
        }
    }

    /**
     * The state is read when the swipe finishes, not when this is called. The callback therefore
     * gets whatever showState last set.
     */
    fun onUnlockClicked(callBack: (currentState: HoldPanelState) -> Unit) {
        findViewById<SwipeButton>(R.id.unlockBtn).setRightAction {
            callBack(currentState)
        }
    }

    /**
     * This is the left-side action of the same swipe button used for unlock, and it likewise
     * passes the state current at swipe time.
     */
    fun onLockClicked(callBack: (currentState: HoldPanelState) -> Unit) {
        findViewById<SwipeButton>(R.id.unlockBtn).setLeftAction {
            callBack(currentState)
        }
    }

    /**
     * This toggles both controls without writing the isSignalEnable field.
     */
    fun enableControls(enable: Boolean) {
        findViewById<SwipeButton>(R.id.unlockBtn).isEnabled = enable
        findViewById<android.widget.Button>(R.id.signalBtn).isEnabled = enable
    }
}
