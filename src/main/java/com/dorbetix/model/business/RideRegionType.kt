/*
 * Enumerates ride region kinds, each carrying its own string value.
 */
package com.dorbetix.model.business

enum class RideRegionType(val value: String) {
    Pickup("PICKUP"),
    DropOff("DROPOFF")
}
