/*
 * Adds one callback for each answer to the damage check.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface LookForDamageEvents : DriveReservationEvents {
    fun onLooksGood()
    fun onDamageFound()
}
