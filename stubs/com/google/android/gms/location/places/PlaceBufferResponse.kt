// Stand-in for com.google.android.gms.location.places.PlaceBufferResponse (play-services-places,
// not served): the places of one lookup by id.
package com.google.android.gms.location.places

class PlaceBufferResponse(private val places: List<Place>) : Iterable<Place> {
    override fun iterator() = places.iterator()

    /**
     * Nothing is held outside the list, so there is nothing to free.
     */
    fun release() {}
}
