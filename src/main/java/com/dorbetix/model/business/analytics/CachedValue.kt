/*
 * Base for event values looked up in an AnalyticsCache when postEvent runs, plus keys for trip
 * data.
 */
@file:JvmName("CachedValueKt")

package com.dorbetix.model.business.analytics

abstract class CachedValue(protected val key: String) {
    abstract fun resolve(cache: AnalyticsCache): Any
}

const val TRIP = "trip"
const val TRIP_VEHICLE_ID = "trip_vehicle_id"
