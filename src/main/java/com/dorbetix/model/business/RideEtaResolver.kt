/*
 * Decides which kind of ETA to show for a route and market by checking conditions in a fixed
 * order. Location readiness comes first, then service hours when the device is connected, then
 * whether an ETA is known, then login state, and finally the pickup area. Each branch yields a
 * Single of EtaInfo, and the result is null only when the ride branch has no source coordinates.
 */
package com.dorbetix.model.business

import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Resolves eta into [EtaInfo].
 *
 * @property model the model that owns this [RideEtaResolver].
 */
class RideEtaResolver(private val model: SLRideModel) :
    Function<SLRideModel.EtaAndRouteDetails, Single<EtaInfo>?> {
    override fun apply(etaAndRoute: SLRideModel.EtaAndRouteDetails): Single<EtaInfo>? {

        val routeDetails = etaAndRoute.routeDetails
        val eta = etaAndRoute.eta.valueOrNull
        val market = etaAndRoute.market

        if (!model.locationModel.isLocationReady()) {
            return Single.just(EtaInfo(0, EtaType.EtaError))
        }

        with(model) {
            if (androidModel.isConnected()) {
                // Blocks the calling thread until the schedule Single emits, and any error from it
                // is thrown here.
                val rideServiceSchedule = timeModel.getRideServiceSchedule().blockingGet()
                val now = System.currentTimeMillis()
                if (!rideServiceSchedule.isServiceAvailable(now)) {
                    val nextStartTime = rideServiceSchedule.nextStartTimeForDisplay(now)
                    return Single.just(
                        EtaInfo(
                            0,
                            EtaType.EtaOutOfServiceHours,
                            nextStartTime
                        )
                    )
                }
            }
        }

        val src = routeDetails.src?.latLng()
        val srcAddress = routeDetails.src
        val dst = routeDetails.dst

        // first throws NoSuchElementException if the market lists no ride service.
        val rideService = market.services.first { it.type == ServiceType.Ride.value }

        return when {
            // With a known ETA and full drop-off coordinates, the drop-off area check decides
            // between adding drive time and reporting out-of-area.
            eta != null && dst != null && srcAddress != null && dst.latLng() != null -> {
                model.serviceRegionModel.isValidRideLocation(
                    dst.latLng()!!, market.id, rideService.serviceId, RideRegionType.DropOff.value
                ).flatMap(DropOffEtaLookup(model, srcAddress, dst, eta))
            }
            eta != null -> {
                Single.just(EtaInfo(eta, EtaType.EtaOnly))
            }
            !model.authModel.isLoggedIn() -> {
                Single.just(EtaInfo(0, EtaType.EtaLoggedOut))
            }
            rideService.type == ServiceType.Ride.value -> {
                // Null source coordinates make this branch return null instead of a Single.
                src?.let {
                    model.serviceRegionModel.isValidRideLocation(
                        src, market.id, rideService.serviceId, RideRegionType.Pickup.value
                    ).flatMap(IsInServiceAreaToEta)
                }
            }
            else -> Single.just(EtaInfo(0, EtaType.EtaNoDrivers))
        }
    }
}
