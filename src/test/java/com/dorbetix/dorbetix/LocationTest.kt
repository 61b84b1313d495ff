/*
 * Subscribes to the app's location model, waits until the starting fix is reported, then places
 * the device elsewhere and polls the last known location until it equals that place.
 */
package com.dorbetix.dorbetix

import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostLocation
import com.dorbetix.model.util.toLatLng
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTest() {
    /** The location model reports where the device is, and a new fix reaches it. */
    @Test
    fun followsTheDeviceLocation() {
        val model = AppDirector.provider.locationModel()
        val reported = mutableListOf<LatLng>()
        val updates = model.observeCurrentLocation().subscribe { reported.add(it.toLatLng()) }
        assertTrue(AppHost.settle { reported.contains(HostLocation.START) })

        val walked = HostLocation.place(LatLng(47.6205, -122.3493)).toLatLng()
        var last: LatLng? = null
        // Each settle pass subscribes again and compares last, so the check passes once any
        // emission has matched the placed fix.
        assertTrue(AppHost.settle { model.getLastLocation().subscribe { it -> last = it.toLatLng() }.let { last == walked } })
        updates.dispose()
    }
}
