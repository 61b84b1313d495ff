/*
 * Serves as the fallback for a failed car fetch: it logs under the DRIVE tag and returns an empty
 * car list.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.database.daos.DriveCar

import io.reactivex.functions.Function

internal object GetCarsErrorHandler : Function<Throwable, List<DriveCar>> {
    override fun apply(it: Throwable): List<DriveCar> {
        Log.e("DRIVE", "Couldn't get cars")
        return listOf()
    }
}
