/*
 * Names the two service kinds, each paired with its string value.
 */
package com.dorbetix.model.business

enum class ServiceType(val value: String) {
    Drive("carsharing"), Ride("ridesharing")
}
