/*
 * Adds onPinRevoke, which EnterPinPresenter calls when polling finds a Parked or Booked rental.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface EnterPinEvents : DriveReservationEvents {
    fun onPinRevoke()
}
