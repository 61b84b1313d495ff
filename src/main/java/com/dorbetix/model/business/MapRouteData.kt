/*
 * Route result where every field has a default, so MapRouteData() needs no arguments.
 */
package com.dorbetix.model.business

data class MapRouteData(
    val distance: Int = 0,
    val time: Int = 0,
    val encodedPoints: String = ""
)
