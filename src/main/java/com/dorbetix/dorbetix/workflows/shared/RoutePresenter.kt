package com.dorbetix.dorbetix.workflows.shared

import com.google.android.gms.location.places.Place
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType

/**
 * The id is always 0L, and the address type is stored as its toString() text.
 */
fun Place.toAddress(addressType: AddressType = AddressType.Local) =
        Address(
            0L,
            name.toString(),
            address.toString(),
            latLng.latitude,
            latLng.longitude,
            addressType.toString()
        )
