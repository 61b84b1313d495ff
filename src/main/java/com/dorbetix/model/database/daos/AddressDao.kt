/*
 * Manages the address table by type. A Pickup and Destination pair forms the current route, Home
 * and Work are single saved places, and Local rows are the five newest recent entries. Writes that
 * touch several rows run as Room transactions, so readers see either the old state or the new one.
 * insertRouteDetails clears the old pair before writing the new one, and insertLocalAddress skips
 * copies of Home or Work and then trims the Local rows back to five.
 */
package com.dorbetix.model.database.daos

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.util.letBoth
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction

@Dao
abstract class AddressDao {

    /**
     * Id 0 with autoGenerate lets Room assign a fresh id. The delete and both inserts share one
     * transaction, so no reader sees a half-replaced route.
     */
    @Transaction
    open fun insertRouteDetails(routeDetails: RouteDetails) {
        val src = routeDetails.src?.let { Address(0, it.name, it.address,  it.lat, it.lng, AddressType.Pickup.toString()) }
        val dst = routeDetails.dst?.let { Address(0, it.name, it.address,  it.lat, it.lng, AddressType.Destination.toString()) }
        letBoth(src, dst) { locSrc, locDst ->
            deleteRouteDetails()
            insertAddress(locSrc)
            insertAddress(locDst)
        }
    }

    /**
     * defer builds the zip only on subscription. Maybe.zip completes empty if either query finds
     * no row, so a route is emitted only when both rows exist.
     */
    open fun getRouteDetails(): Maybe<RouteDetails> = Maybe.defer {
        Maybe.zip(
            getAddressByType(AddressType.Pickup.toString()),
            getAddressByType(AddressType.Destination.toString()),
            BiFunction { t1: Address, t2: Address -> RouteDetails(t1, t2) }
        )
    }

    /**
     * These literals must equal the enum names that AddressType.toString() writes into the type
     * column.
     */
    @Query("DELETE FROM address WHERE type in ('Pickup', 'Destination')")
    abstract fun deleteRouteDetails()

    @Query("SELECT * FROM address WHERE type = :type LIMIT 1")
    abstract fun getAddressByType(type: String): Maybe<Address>

    @Query("SELECT * FROM address WHERE type IN(:types)")
    abstract fun getAddressByTypes(types: Array<String>): Maybe<List<Address>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAddress(address: Address): Long

    @Delete
    abstract fun deleteAddress(address: Address)

    @Query("DELETE FROM address WHERE type = :type")
    abstract fun deleteAddressByType(type: String)

    @Query("SELECT * FROM address WHERE type = 'Local' ORDER BY id DESC LIMIT 5")
    abstract fun getLocalAddresses(): Single<List<Address>>

    @Query("DELETE FROM address WHERE type = 'Local' AND id NOT IN (SELECT id FROM address WHERE type = 'Local' ORDER BY id DESC LIMIT 5)")
    abstract fun removeExcessLocalAddresses()

    @Query("SELECT * FROM address WHERE type = :type LIMIT 1")
    abstract fun getAddressByTypeSync(type: String): Address

    @Query("DELETE FROM address")
    abstract fun deleteAllAddresses()

    @Transaction
    open fun insertLocalAddress(address: Address) {
        // Synchronous lookups are used so the check and the insert run inside the same
        // transaction.
        val homeAddress: Address? = getAddressByTypeSync(AddressType.Home.name)
        val workAddress: Address? = getAddressByTypeSync(AddressType.Work.name)
        // Matches on address text and coordinates, ignoring id and type.
        if (listOf(workAddress, homeAddress).any { it != null && it.address == address.address && it.lat == address.lat && it.lng == address.lng }) return
        // Rows without address text are never stored as Local.
        if (address.address == null) return
        insertAddress(address)
        // Trimming runs after the insert, so the new row counts toward the five kept.
        removeExcessLocalAddresses()
    }
}
