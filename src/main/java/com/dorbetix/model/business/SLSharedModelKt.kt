package com.dorbetix.model.business

import com.google.android.gms.location.places.Place
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType

/**
 * Converts a [Place] to an [Address] for use in the database.
 */
fun Place.toAddress(addressType: AddressType = AddressType.Local) = Address(
        0L,
        name = name.toString(),
        address = "${address}",
        lat = latLng.latitude,
        lng = latLng.longitude,
        type = addressType.toString())
