/*
 * Extracts the driver score from a rating so the stream emits plain doubles.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.DriverRating

import io.reactivex.functions.Function

object DriverScoreMapper : Function<DriverRating, Double> {
    override fun apply(it: DriverRating): Double = it.driverScore
}
