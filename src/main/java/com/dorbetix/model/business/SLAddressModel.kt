/*
 * Wraps an AddressDao so that every database call runs on the RxJava io scheduler. Writes build an
 * Observable from a callable and subscribe to it at once, so callers get no result or completion
 * signal. Reads return the DAO's Maybe or Single with subscribeOn applied, and nothing runs until
 * the caller subscribes. Several methods first parse the address type with AddressType.valueOf. A
 * name with no matching constant throws IllegalArgumentException, which is caught and logged. Home
 * and Work addresses go through one set of methods, and Local addresses go through another.
 */
package com.dorbetix.model.business

import android.util.Log

import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.database.daos.AddressDao
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.model.util.log

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class SLAddressModel(private val dao: AddressDao): AddressModel {

    override fun deleteAddress(address: Address) {
        try {
            // Only Home and Work are deleted here. For example, a type of "Local" parses but falls
            // to the else branch and is only logged.
            when(AddressType.valueOf(address.type)){
                AddressType.Home, AddressType.Work -> {
                    Observable
                        .fromCallable { this.dao.deleteAddress(address) }
                        .subscribeOn(Schedulers.io())
                        .subscribe()
                }
                else -> Log.i("ADDRESS", "Shouldn't be deleting a local address using this method")
            }
        } catch (e: java.lang.IllegalArgumentException){
            Log.e("ADDRESS", "No address type specified")
        }
    }

    /**
     * The type string is not parsed, so any string, Local included, goes straight to the DAO.
     */
    override fun deleteAddressByType(addressType: String) {
        Observable
            .fromCallable { this.dao.deleteAddressByType(addressType) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    override fun getAddressByType(addressType: String): Maybe<Address> {
        return try {
            when(AddressType.valueOf(addressType)) {
                // subscribeOn only takes effect once the caller subscribes, so the query runs
                // lazily on the io scheduler.
                AddressType.Home, AddressType.Work -> this.dao.getAddressByType(addressType).subscribeOn(Schedulers.io())
                else -> {
                    Log.i("ADDRESS", "Should only be getting home and work address with this method")
                    // Other types and unparsable names give the same empty Maybe, so a subscriber
                    // sees completion with no value in both cases.
                    Maybe.empty()
                }
            }
        } catch (e: java.lang.IllegalArgumentException){
            Log.e("ADDRESS", "No address type specified")
            Maybe.empty()
        }
    }

    override fun getAddressListForProfile(types: Array<String>): Maybe<List<Address>> {
        // The types array is passed through without validation.
        return this.dao.getAddressByTypes(types).subscribeOn(Schedulers.io())
    }

    override fun getLocalAddress(): Single<List<Address>> {
        return this.dao.getLocalAddresses().subscribeOn(Schedulers.io())
    }

    override fun insertAddress(address: Address) {
        try {
            when(AddressType.valueOf(address.type)) {
                AddressType.Home, AddressType.Work -> {
                    // The delete and the insert share one callable, so they run in this order on
                    // the same io thread, and the insert never runs before the delete.
                    Observable
                        .fromCallable {
                            // Replace any existing address of the same type
                            this.dao.deleteAddressByType(address.type)
                            this.dao.insertAddress(address)
                        }
                        .subscribeOn(Schedulers.io())
                        .subscribe()
                }
                else -> Log.i("ADDRESS", "Should only be inserting home and work address with this method")
            }
        } catch (e: java.lang.IllegalArgumentException){
            Log.e("ADDRESS", "No address type specified")
        }
    }

    override fun insertLocalAddress(address: Address) {
        try {
            when(AddressType.valueOf(address.type)) {
                // Unlike insertAddress, nothing of the same type is deleted before this insert.
                AddressType.Local -> {
                    Observable
                        .fromCallable { this.dao.insertLocalAddress(address) }
                        .subscribeOn(Schedulers.io())
                        .subscribe()
                }
                else -> Log.i("ADDRESS", "Should only be inserting local address with this method")
            }
        } catch (e: java.lang.IllegalArgumentException){
            Log.e("ADDRESS", "No address type specified")
        }
    }

    /**
     * This follows the same lazy io pattern as the address reads.
     */
    override fun getRouteDetails(): Maybe<RouteDetails> {
        return this.dao.getRouteDetails().subscribeOn(Schedulers.io())
    }

    override fun insertRouteDetails(routeDetails: RouteDetails) {
        Observable
            .fromCallable { this.dao.insertRouteDetails(routeDetails) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    override fun deleteRouteDetails() {
        Observable
            .fromCallable { this.dao.deleteRouteDetails() }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    override fun clearState() {
        Observable
            .fromCallable { this.dao.deleteAllAddresses() }
            .subscribeOn(Schedulers.io())
            .doOnError { it.log(this::class.simpleName ?: "Anonymous") }
            .subscribe()
    }
}
