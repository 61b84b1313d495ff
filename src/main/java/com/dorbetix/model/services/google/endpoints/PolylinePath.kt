/*
 * Directions response holding its routes and status, which default to an empty list and "UNKNOWN".
 */
package com.dorbetix.model.services.google.endpoints

data class PolylinePath(var routes: List<Route> = emptyList(),
                        var status: String = "UNKNOWN")
