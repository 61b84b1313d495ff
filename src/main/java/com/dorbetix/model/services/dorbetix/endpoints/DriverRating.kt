/*
 * Holds a driver's id, score and ride count as one immutable value.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class DriverRating(val driverId: Int, val driverScore: Double, val rideCount: Int)
