/*
 * Actions the parked-car presenter asks its host to perform, beyond reservation events.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface CarParkedEvents : DriveReservationEvents {
    fun lookForDamage()
    fun enterDestination()
    fun showCancellationReason()
    fun onUnlock()
    fun enterPinClicked()
}
