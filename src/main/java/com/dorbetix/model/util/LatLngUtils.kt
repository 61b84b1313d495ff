/*
 * Merges map boundaries that overlap into single outlines. LatLng rings become JTS polygons, and
 * the indices of overlapping polygons are gathered into groups. Each group is widened by BUFFER,
 * unioned, and turned back into one PolygonOptions. A polygon lying wholly inside another never
 * starts a group of its own. The JTS x and y slots carry latitude and longitude, and they are read
 * back the same way.
 */
package com.dorbetix.model.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/**
 * The value is in degrees, because coordinates stay in degrees: 0.00014 × about 111 km per degree
 * of latitude gives roughly 15.5 m.
 */
private const val BUFFER = 0.00014 // ~15m

class LatLngUtils {

    companion object {
        fun CombineOverlappingBoundaries(polygons: List<List<LatLng>>): List<PolygonOptions> {
            val factory = GeometryFactory()

            val jtsCoords = polygons.map { it.map { Coordinate(it.latitude, it.longitude) }.toTypedArray() }
            // JTS builds a polygon only from a closed ring, where the last point equals the first;
            // the sample data repeats its first point for this.
            val jtsLinearRings = jtsCoords.map { factory.createPolygon(it) }

            return CombineOverlappingBoundariesInternal(jtsLinearRings)
        }

        private fun CombineOverlappingBoundariesInternal(polygons: List<Polygon>): List<PolygonOptions> {
            // Each entry is a set of polygon indices that end up merged into one outline.
            val equivGroups = mutableListOf<Set<Int>>()
            for (polygon in polygons) {
                polygon.buffer(BUFFER)
            }
            for (polygonAIndex in polygons.indices) {
                // never combine a polygon with an internal polygon
                if (!polygons.indices.any {
                        it != polygonAIndex &&
                            polygons[it].contains(
                                polygons[polygonAIndex],
                            )
                    }
                ) {
                    var equivGroup = setOf(polygonAIndex)
                    var equivGroupIndex = -1

                    // continue the group this polygon already belongs to, if any
                    equivGroups.forEachIndexed { index, group ->
                        if (group.contains(polygonAIndex)) {
                            equivGroupIndex = index
                            equivGroup = group
                        }
                    }

                    for (polygonBIndex in polygonAIndex + 1 until polygons.size) {
                        val polygonA = polygons[polygonAIndex]
                        val polygonB = polygons[polygonBIndex]

                        // overlaps is false when one shape contains the other or when they only
                        // touch, and it runs on the unbuffered shapes.
                        if (polygonA.overlaps(polygonB)) {
                            equivGroups.forEachIndexed { index, extraGroup ->
                                if (extraGroup.contains(polygonBIndex)) {
                                    // Pulling in B's existing group joins chains. With 0-2 and 1-2
                                    // overlapping, A=0 yields {0,2}. Then A=1 finds {0,2} through
                                    // B=2 and grows it to {0,1,2}.
                                    equivGroup = equivGroup + extraGroup
                                    equivGroupIndex = index
                                }
                            }

                            equivGroup = equivGroup + polygonBIndex
                        }
                    }

                    if (equivGroupIndex != -1) {
                        equivGroups[equivGroupIndex] = equivGroup
                        // The other groups absorbed above, such as the one A was in before it met
                        // B's, now stand in this one.
                        equivGroups.removeAll { it !== equivGroup && equivGroup.containsAll(it) }
                    } else {
                        equivGroups.add(equivGroup)
                    }
                }
            }
            val factory = GeometryFactory()
            return equivGroups
                .map {
                    // The margin is applied only here, so close neighbours within a group fuse in
                    // the union.
                    GeometryCollection(it.map { polygons[it].buffer(BUFFER) }.toTypedArray(), factory)
                }
                .map { it.union() }
                .map { u ->
                    PolygonOptions()
                        .addAll(
                            u.coordinates.map {
                                LatLng(
                                    it.x,
                                    it.y,
                                )
                            },
                        )
                }
        }

        /**
         * Two 0.01° squares offset by 0.005° on both axes overlap partly, so they come out as one
         * group {0,1} and one outline.
         */
        fun testLatLng(): List<List<LatLng>> {
            return listOf(
                listOf(
                    LatLng(47.611575, -122.34764),
                    LatLng(47.621575, -122.34764),
                    LatLng(47.621575, -122.33764),
                    LatLng(47.611575, -122.33764),
                    LatLng(47.611575, -122.34764),
                ),
                listOf(
                    LatLng(47.616575, -122.34264),
                    LatLng(47.626575, -122.34264),
                    LatLng(47.626575, -122.33264),
                    LatLng(47.616575, -122.33264),
                    LatLng(47.616575, -122.34264),
                ),
            )
        }
    }
}
