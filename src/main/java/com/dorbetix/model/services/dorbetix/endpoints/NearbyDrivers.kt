/*
 * Carries a list of RideCar results, and the list itself may be null.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class NearbyDrivers(val results: List<RideCar>?)
