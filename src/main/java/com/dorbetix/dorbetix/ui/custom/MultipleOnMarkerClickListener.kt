/*
 * Lets the single marker-click slot of a map fan out to several listeners, in the order they were
 * added.
 */
package com.dorbetix.dorbetix.ui.custom

import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.model.Marker

class MultipleOnMarkerClickListener: OnMarkerClickListener {
    private val listeners = mutableListOf<OnMarkerClickListener>()
    override fun onMarkerClick(marker: Marker): Boolean {
        var value = false
        for(listener in listeners) {
            // The listener is called before the ||, so each one runs even after another has
            // consumed the click; the result is true if any returned true.
            if (listener.onMarkerClick(marker) || value) {
                value = true
            }
        }
        return value
    }

    fun addListener(listener: OnMarkerClickListener) {
        listeners.add(listener)
    }

}
