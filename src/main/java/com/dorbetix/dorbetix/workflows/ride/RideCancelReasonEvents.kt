/*
 * Callback RideCancellationReasonPresenter invokes once the user submits the cancellation screen.
 */
package com.dorbetix.dorbetix.workflows.ride

interface RideCancelReasonEvents {
    fun onCancellationReason()
}
