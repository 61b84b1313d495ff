// Stand-in for com.google.android.gms.location.places.AutocompletePrediction and
// AutocompletePredictionBufferResponse (play-services-places, not served).
package com.google.android.gms.location.places

/**
 * One autocomplete suggestion; its place is looked up by [placeId].
 */
class AutocompletePrediction(val placeId: String?)

class AutocompletePredictionBufferResponse(private val predictions: List<AutocompletePrediction>)
    : Iterable<AutocompletePrediction> {
    override fun iterator() = predictions.iterator()

    /**
     * Nothing is held outside the list, so there is nothing to free.
     */
    fun release() {}
}
