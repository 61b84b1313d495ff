/*
 * Waits for the supplied location, requests an ETA for the first service, and maps it to an
 * optional integer; broadcast decides whether the model's eta subject also gets it.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.util.Optional

import io.reactivex.Single
import io.reactivex.functions.Function

class GetEtaFunction(
    val model: SLRideModel,
    private val single: Single<Location>,
    val broadcast: Boolean
) : Function<List<String>, Single<Optional<Int>>> {
    override fun apply(services: List<String>): Single<Optional<Int>> =
        single
            .flatMap(EtaLocationFunction(this, services))
            .map(EtaResultMapper(this))
}
