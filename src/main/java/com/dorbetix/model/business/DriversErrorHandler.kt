/*
 * Turns a failed drivers request into an empty driver list after logging the error message at
 * error level under the model's class name, so the stream continues.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.services.dorbetix.endpoints.RideCar

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

class DriversErrorHandler(
    private val outer: GetDriversFunction
) : Function<Throwable, SingleSource<out List<RideCar>>> {
    override fun apply(it: Throwable) =
        Log.e(
            outer.model::class.simpleName ?: "Anonymous",
            "Couldn't get drivers - ${it.message}"
        ).let { Single.just(listOf<RideCar>()) }
}
