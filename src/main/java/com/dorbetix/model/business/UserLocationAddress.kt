/*
 * Pairs a device Location with an Optional Address; isInRegion is true unless a caller passes
 * false.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.util.Optional

data class UserLocationAddress(
    val address: Optional<Address>,
    val location: Location,
    val isInRegion: Boolean = true
)
