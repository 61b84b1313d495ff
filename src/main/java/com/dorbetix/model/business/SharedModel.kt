/*
 * Declares an address update hook that reports back through text and Address callbacks.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType

interface SharedModel {
    fun onUpdateAddress(type: AddressType, onAddressText: (String) -> Unit, onAddressSelected: (Address) -> Unit)
}
