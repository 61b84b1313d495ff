package com.dorbetix.dorbetix.workflows.main.newmap

import com.google.android.gms.maps.model.PolygonOptions

/**
 * Holds a list of polygon options, compared by content.
 */
data class Boundaries(val polygons: List<PolygonOptions>)
