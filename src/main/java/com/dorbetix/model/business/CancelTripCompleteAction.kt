/*
 * Clears the model's trip once the cancel request completes successfully.
 */
package com.dorbetix.model.business

import io.reactivex.functions.Action

class CancelTripCompleteAction(private val outer: CancelTripFunction) : Action {
    override fun run() {
        outer.model.clearTrip(false)
    }
}
