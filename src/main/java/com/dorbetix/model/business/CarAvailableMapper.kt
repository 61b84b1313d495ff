/*
 * Reduces a DriveCar to its available flag, for use as a mapping step in a stream.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar

import io.reactivex.functions.Function

internal object CarAvailableMapper: Function<DriveCar, Boolean> {
    override fun apply(it: DriveCar): Boolean {
        return it.available
    }

}
