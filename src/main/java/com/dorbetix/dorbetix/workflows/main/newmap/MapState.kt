/*
 * Snapshot a stage passes to the next stage's start: markers and an optional line.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

data class MapState(
    val markers: List<MarkerData> = emptyList(),
    val line: PolylineData? = null
)
