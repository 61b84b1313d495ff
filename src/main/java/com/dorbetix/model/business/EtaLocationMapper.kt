/*
 * Holds an optional car and, for each incoming location, wraps the car and that location into an
 * EtaCarLocation for the route lookup step.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.Optional

import io.reactivex.functions.Function

internal class EtaLocationMapper(val car: Optional<DriveCar>): Function<Location, EtaCarLocation> {
    override fun apply(location: Location): EtaCarLocation {
        return EtaCarLocation(this, location)
    }

}
