/*
 * Adds receipt and invite callbacks, and onReceiptClicked receives the presenter's rentalId.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface TripSummaryEvents : DriveReservationEvents {

    fun onReceiptClicked(id: String)

    fun onInviteClicked()

}
