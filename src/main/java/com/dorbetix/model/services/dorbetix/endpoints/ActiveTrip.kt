package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.annotations.SerializedName

/**
 * state is nullable, so callers must handle a trip without one.
 * reasons holds the cancellation reasons posted for the trip, if any.
 */
data class ActiveTrip(val id: Int, val state: String?,
                      val reasons: List<String>? = null,
                      @SerializedName("trip_requested_time")
                      val tripRequestedTime: String? = null)
