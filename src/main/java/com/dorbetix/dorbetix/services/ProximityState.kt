/*
 * Carries one combined snapshot of rental, device location, car and unlock distance for
 * ProximityService's subscriber.
 */
package com.dorbetix.dorbetix.services

import android.location.Location
import com.dorbetix.model.business.Rental
import com.dorbetix.model.database.daos.DriveCar

class ProximityState(val rental: Rental, val location: Location, val car: DriveCar, val unlockDistance: Int)
