/*
 * Gson-mapped route with its legs and the JSON field overview_polyline, exposed as
 * overviewPolyline.
 */
package com.dorbetix.model.services.google.endpoints

import com.google.gson.annotations.SerializedName

data class Route(var legs: List<Leg> = ArrayList(),
                 @SerializedName("overview_polyline") var overviewPolyline: OverviewPolyline?)
