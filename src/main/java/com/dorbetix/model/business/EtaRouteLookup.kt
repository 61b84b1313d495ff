/*
 * Computes a walking ETA in minutes from the given location to the car's coordinates through the
 * location model, converting the path time with EtaMinutesMapper.
 */
package com.dorbetix.model.business

import com.dorbetix.model.util.Optional

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class EtaRouteLookup(val model: SLDriveModel): Function<EtaCarLocation, Observable<Optional<Int>>> {
    override fun apply(it: EtaCarLocation): Observable<Optional<Int>> {
        val car = it.car.valueOrNull
        val location = it.location
        // With no car, a single None is emitted and no route request is made; route errors also
        // end as None through EtaRouteErrorHandler.
        return car?.run {
            model.locationModel.getDestinationPathData(location.latitude, location.longitude, latitude, longitude, TravelMode.WALKING)
                    .map(EtaMinutesMapper)
                    .toObservable()
                    .onErrorReturn(EtaRouteErrorHandler(this@EtaRouteLookup))
        } ?: Observable.just(Optional.None)
    }
}
