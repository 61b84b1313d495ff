/*
 * Maps a pickup-area validity flag to an immediately emitted zero-minute ETA whose type records
 * whether the area check passed.
 */
package com.dorbetix.model.business

import io.reactivex.Single
import io.reactivex.functions.Function

object IsInServiceAreaToEta : Function<Boolean, Single<EtaInfo>> {
    override fun apply(isInRideServiceArea: Boolean): Single<EtaInfo> {
        return if (!isInRideServiceArea) {
            Single.just(EtaInfo(0, EtaType.OutOfPickupArea))
        } else {
            Single.just(EtaInfo(0, EtaType.EtaNoDrivers))
        }
    }
}
