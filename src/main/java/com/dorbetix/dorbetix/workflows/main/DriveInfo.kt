/*
 * One snapshot for the car-list screen: the last location, an optional selected car, pricing items
 * under string keys, and cars already filtered and sorted by DriveAltPresenter.
 */
package com.dorbetix.dorbetix.workflows.main

import android.location.Location

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.util.Optional
import kotlin.collections.Map

data class DriveInfo(
        val location: Location,
        val selected: Optional<DriveCar>,
        val pricing: Map<String, List<PaymentItems>>,
        val cars: List<DriveCar>
)
