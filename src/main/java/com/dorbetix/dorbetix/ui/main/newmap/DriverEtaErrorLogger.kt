/*
 * Writes errors from driver ETA updates to Android's error log, tagged with MapView's qualified
 * class name.
 */
package com.dorbetix.dorbetix.ui.main.newmap

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * A stateless singleton, so the one instance can serve as the error consumer of any Rx
 * subscription.
 */
internal object DriverEtaErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        Log.e(MapView::class.qualifiedName, "There;s was an error updating driver ETA" + t.localizedMessage)
    }
}
