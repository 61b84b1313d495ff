package com.dorbetix.model.business

import com.dorbetix.model.util.Optional
import io.reactivex.functions.Consumer

/**
 * If requested, broadcasts the fare estimate to subscribers of the fare estimate observer.
 *
 * @property request the information about this request.
 */
class FareEstimateBroadcaster(private val request: FareEstimateRequest) : Consumer<Optional<Int>> {
    override fun accept(optional: Optional<Int>) {
        // Only broadcasting requests push to the fareEstimate subject; the value still passes
        // downstream either way.
        if (request.broadcast) {
            request.model.fareEstimate.onNext(optional)
        }
    }
}
