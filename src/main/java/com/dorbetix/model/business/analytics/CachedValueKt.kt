@file:JvmName("CachedValueKt")

package com.dorbetix.model.business.analytics

const val TRIP = "trip"
const val TRIP_VEHICLE_ID = "trip_vehicle_id"
