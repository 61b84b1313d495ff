/*
 * Collects optional settings that FingerprintScanDialog copies in onCreate; a field left null
 * keeps the dialog's current value.
 */
package com.dorbetix.dorbetix.ui.ondemand

import androidx.annotation.DrawableRes
import io.reactivex.Observable

data class FPDialogOptions (
        var title: String? = null,
        var message: String? = null,
        @DrawableRes var icon: Int? = null,
        var subscription: Observable<ScanStatus>? = null,
        var doOnFinish: (() -> Unit)? = null,
        var action: (() -> Unit)? = null
) {

    // The set forms serve callers that configure the options with calls rather than assignments.
    @JvmName("titleOption")
    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * Each JvmName avoids a clash with the JVM setter that the matching var already generates with
     * the same name and parameter type.
     */
    @JvmName("messageOption")
    fun setMessage(message: String?) {
        this.message = message
    }

    @JvmName("iconOption")
    fun setIcon(@DrawableRes icon: Int?) {
        this.icon = icon
    }

    @JvmName("subscriptionOption")
    fun setSubscription(subscription: Observable<ScanStatus>?) {
        this.subscription = subscription
    }

    @JvmName("actionOption")
    fun setAction(action: (() -> Unit)?) {
        this.action = action
    }
}
