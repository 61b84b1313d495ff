/*
 * Holds an end-trip flag and a parked flag, which defaults to false.
 */
package com.dorbetix.dorbetix.workflows.ondemand

internal class Locking(val endTrip: Boolean, val isParked: Boolean = false)
