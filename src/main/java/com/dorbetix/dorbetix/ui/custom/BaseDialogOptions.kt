/*
 * Holds the optional settings that a dialog's constructor lambda fills in before BaseDialog copies
 * the non-null ones onto itself. textAlignment defaults to Gravity.START, so an alignment is
 * applied unless a caller clears it. The @JvmName annotations give the explicit setters JVM names
 * that do not clash with the setters Kotlin generates for the same vars.
 */
package com.dorbetix.dorbetix.ui.custom

import android.view.Gravity
import androidx.annotation.DrawableRes
import io.reactivex.Observable

open class BaseDialogOptions(
    var title: String? = null,
    var message: String? = null,
    @DrawableRes var icon: Int? = null,
    var textAlignment: Int? = Gravity.START,
    var enableOutsideClicks: Boolean? = true,
    var subscription: Observable<DialogStatus>? = null,
    var doOnFinish: (() -> Unit)? = null
) {

    // The set forms serve callers that configure the options with calls rather than assignments.
    @JvmName("titleOption")
    fun setTitle(title: String?) {
        this.title = title
    }

    @JvmName("messageOption")
    fun setMessage(message: String?) {
        this.message = message
    }

    @JvmName("iconOption")
    fun setIcon(icon: Int?) {
        this.icon = icon
    }

    @JvmName("textAlignmentOption")
    fun setTextAlignment(textAlignment: Int?) {
        this.textAlignment = textAlignment
    }

    @JvmName("enableOutsideClicksOption")
    fun setEnableOutsideClicks(enableOutsideClicks: Boolean?) {
        this.enableOutsideClicks = enableOutsideClicks
    }

    @JvmName("subscriptionOption")
    fun setSubscription(subscription: Observable<DialogStatus>?) {
        this.subscription = subscription
    }

    @JvmName("doOnFinishOption")
    fun setDoOnFinish(doOnFinish: (() -> Unit)?) {
        this.doOnFinish = doOnFinish
    }
}
