/*
 * Holds an optional trip id, route details and time; every field has a default, so
 * ScheduleDetails() builds an empty instance, and @Parcelize generates its Parcelable code.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.os.Parcelable

import com.dorbetix.model.business.RouteDetails

import java.util.Date

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ScheduleDetails(
        val tripId: String? = null,
        val routeDetails: RouteDetails = RouteDetails(),
        val time: Date? = null
) : Parcelable
