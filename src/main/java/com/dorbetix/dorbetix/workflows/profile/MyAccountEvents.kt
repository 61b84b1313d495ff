/*
 * Handler callbacks for account actions; the saved-address callback gets a nullable Address
 * alongside its type.
 */
package com.dorbetix.dorbetix.workflows.profile

import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressType

interface MyAccountEvents {
    fun onEditPayment()
    fun onSettings()
    fun onSavedAddressClick(addressType: AddressType,address: Address?)
    fun onSignOut()
}
