package com.dorbetix.dorbetix

import android.widget.TextView
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCar
import com.dorbetix.dorbetix.workflows.main.newmap.RideDriver
import com.dorbetix.dorbetix.workflows.main.newmap.ServiceRegion
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostMaps
import com.dorbetix.host.Member
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapJobsTest : AppTest() {
    private val state get() = AppHost.server.state

    private fun text(id: Int) = Member.screen().findViewById<TextView>(id).text.toString()

    private fun cars() = HostMaps.markers().mapNotNull { (it.tag as? DriveCar)?.car?.id }.toSet()

    private fun drivers() = HostMaps.markers().count { it.tag is RideDriver }

    /** The user moves the map with a gesture: the map tells the app so, then moves its camera. */
    private fun moveMap(update: () -> CameraUpdate) {
        var map: GoogleMap? = null
        Member.screen().findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync { map = it }
        AppHost.settle { map != null }
        (AppHost.controllers(AppDirector.contentRouter).last() as MapView).onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        map!!.moveCamera(update())
    }

    /**
     * J1: the map tells the walk to the nearest car and the wait for a ride, and draws the drive
     * service's areas from the server's regions; zoomed out it names the markets, and moved to
     * another market it shows the cars there.
     */
    @Test
    fun mapShowsEtasAreasMarketsAndTheCarsWhereItIsMoved() {
        Member.home()
        assertTrue(AppHost.settle { text(R.id.driveFooter).matches(Regex("\\d+ min walk")) && text(R.id.rideFooter).matches(Regex("\\d+ min away")) })
        var nearest: Long? = null
        AppDirector.provider.driveModel().selectedCar().subscribe { nearest = it.valueOrNull?.id }
        assertEquals(102L, nearest)
        // The drive service's area is cut out of the grey that covers the rest of the world.
        val area = state.regions.single { it.service == 1 }.polygon.map { (lat, lng) -> LatLng(lat, lng) }
        assertTrue(AppHost.settle { HostMaps.polygons().any { it.holes.size == 1 && area.all { point -> PolyUtil.containsLocation(point, it.holes[0], true) } } })

        moveMap { CameraUpdateFactory.zoomTo(5f) }
        assertTrue(AppHost.settle { HostMaps.markers().mapNotNull { (it.tag as? ServiceRegion)?.name }.toSet() == setOf("Seattle", "Portland") })
        moveMap { CameraUpdateFactory.newLatLngZoom(LatLng(45.5189, -122.6793), 15f) }
        assertTrue(AppHost.settle { cars() == setOf(201L) })
    }

    /**
     * J1 on a phone lying still: its sensors pass the fix on again, so a car that parks near the
     * member and drivers who come by after the map opened are found then.
     */
    @Test
    fun walkTimeAndDriversFollowWhatComesNearLater() {
        val cars = state.rentals.cars.filter { it.serviceId == 1 }
        val drivers = state.rides.drivers.associateWith { it.position(state.now()) }
        fun place(away: Double) = synchronized(state) {
            cars.forEach { it.lat += away }
            drivers.forEach { (driver, at) -> driver.driveTo(at.first + away.coerceAtLeast(0.0), at.second, state.now(), state.now()) }
        }
        place(1.0)
        try {
            Member.home()
            assertTrue(AppHost.settle { HostMaps.markers().any { it.tag is UserLocation && it.title != null } })
            assertEquals("Select a car", text(R.id.driveFooter))
            assertEquals(0, drivers())
        } finally {
            place(-1.0)
        }
        assertTrue(AppHost.settle(15) { text(R.id.driveFooter).matches(Regex("\\d+ min walk")) && drivers() == 3 })
    }
}
