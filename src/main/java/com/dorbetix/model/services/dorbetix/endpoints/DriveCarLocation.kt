/*
 * A plain latitude and longitude pair, in that order.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class DriveCarLocation(val lat: Double, val lng: Double)
