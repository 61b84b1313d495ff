package com.dorbetix.model.business

import com.dorbetix.model.database.daos.Address
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Stores and queries addresses and route details, returning a Single for the local list and a
 * Maybe for lookups.
 */
interface AddressModel {

    fun clearState()

    fun getLocalAddress(): Single<List<Address>>

    fun insertLocalAddress(address: Address)

    fun insertAddress(address: Address)

    fun deleteAddress(address: Address)

    fun deleteAddressByType(addressType: String)

    fun getAddressListForProfile(types: Array<String>): Maybe<List<Address>>

    /**
     * Because the result is a Maybe, it may complete empty when no address of that type exists.
     */
    fun getAddressByType(addressType: String): Maybe<Address>

    fun insertRouteDetails(routeDetails: RouteDetails)

    fun getRouteDetails(): Maybe<RouteDetails>

    fun deleteRouteDetails()
}
