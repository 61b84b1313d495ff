// Stand-in for com.google.android.gms.location.places.Place (play-services-places, not served):
// only the members the app calls.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

/**
 * A place found by autocomplete or looked up by id.
 */
interface Place {
    val id: String
    val name: CharSequence
    val address: CharSequence?
    val latLng: LatLng

    /**
     * A copy that outlives the buffer it came from.
     */
    fun freeze(): Place
}
