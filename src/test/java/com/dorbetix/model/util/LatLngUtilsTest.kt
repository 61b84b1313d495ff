package com.dorbetix.model.util

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Service areas that overlap are drawn as one shape. */
@RunWith(RobolectricTestRunner::class)
class LatLngUtilsTest {

    /** A closed square ring from its lower and upper corners. */
    private fun square(lat: Double, lng: Double, toLat: Double, toLng: Double) =
            listOf(LatLng(lat, lng), LatLng(toLat, lng), LatLng(toLat, toLng), LatLng(lat, toLng), LatLng(lat, lng))

    /** The first and the second area each start a group; the fourth joins both groups into one shape. */
    @Test
    fun areasChainedThroughTwoGroupsFormOneShape() {
        val areas = listOf(
                square(0.0, 0.0, 2.0, 2.0),
                square(4.0, 1.0, 6.0, 3.0),
                square(1.0, 1.0, 3.0, 3.0),
                square(2.5, 2.0, 4.5, 4.0))
        assertEquals(1, LatLngUtils.CombineOverlappingBoundaries(areas).size)
    }
}
