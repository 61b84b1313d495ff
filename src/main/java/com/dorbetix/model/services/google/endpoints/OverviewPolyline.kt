/*
 * Holds a route's overview polyline as its points string, empty by default.
 */
package com.dorbetix.model.services.google.endpoints

data class OverviewPolyline(var points: String = "")
