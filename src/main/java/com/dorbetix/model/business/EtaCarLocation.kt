/*
 * Pairs the mapper's optional car with a location, as input to the ETA route lookup.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.Optional

internal class EtaCarLocation(mapper: EtaLocationMapper, location: Location) {
    val car: Optional<DriveCar> = mapper.car
    val location: Location = location
}
