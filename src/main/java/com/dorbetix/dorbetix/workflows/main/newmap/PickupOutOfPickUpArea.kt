/*
 * Ride state rideEtaText sends for the OutOfPickupArea ETA type.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

class PickupOutOfPickUpArea(override val footerText: String?, override val enabled: Boolean = true): ServiceAreaBase(footerText, enabled)
