/*
 * Adds one callback that delivers the chosen damage types and free-text details.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface TypeOfDamageEvents : DriveReservationEvents {
    fun onDamageTypeEntered(damageTypes: List<String>, moreDetails: String)
}
