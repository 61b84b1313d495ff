package com.dorbetix.model.business

import com.dorbetix.model.database.daos.Address
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.math.ceil

/**
 * Gets an ETA info that includes eta to destination and route.
 * If valid, computes an ETA to destination.
 * Otherwise, returns [EtaType.OutOfDropOffArea].
 *
 * @property model the [SLRideModel] that owns the function calling this.
 * @property pickup the pickup location.
 * @property dropOff the drop off location.
 * @property eta the eta to the pick up location.
 */
class DropOffEtaLookup(
    private val model: SLRideModel,
    private val pickup: Address,
    private val dropOff: Address,
    private val eta: Int?
) : Function<Boolean, Single<EtaInfo>> {
    override fun apply(isValid: Boolean): Single<EtaInfo> {
        // Outside the drop-off area the route lookup is skipped and minutes are 0.
        if (!isValid) {
            return Single.just(EtaInfo(0, EtaType.OutOfDropOffArea))
        }
        return model.locationModel.getDestinationPathData(
            pickup.lat ?: 0.0,
            pickup.lng ?: 0.0,
            dropOff.lat ?: 0.0,
            dropOff.lng ?: 0.0,
            TravelMode.DRIVING
        ).map(object : Function<MapRouteData, EtaInfo> {
            override fun apply(routeData: MapRouteData): EtaInfo {
                // Rounds time / 60 up, so 61 gives 2, then adds the pickup eta.
                val min = (ceil(routeData.time / 60.0)).toInt()
                return EtaInfo(min + eta!!, EtaType.EtaAndRoute, base = eta)
            }
        }).onErrorReturn(object : Function<Throwable, EtaInfo> {
            override fun apply(t: Throwable): EtaInfo {
                // A failed route lookup still reports the pickup eta alone; eta must be non-null
                // whenever isValid is true.
                return EtaInfo(eta!!, EtaType.EtaOnly)
            }
        })
    }
}
