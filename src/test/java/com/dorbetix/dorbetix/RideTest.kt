package com.dorbetix.dorbetix

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.ride.RideScheduleView
import com.dorbetix.dorbetix.ui.main.ride.RideView
import com.dorbetix.dorbetix.ui.profile.ReceiptView
import com.dorbetix.dorbetix.ui.ride.DriverDetailsView
import com.dorbetix.dorbetix.ui.ride.RadioView
import com.dorbetix.dorbetix.ui.ride.RateRideView
import com.dorbetix.dorbetix.ui.ride.RideCancellationView
import com.dorbetix.dorbetix.ui.ride.RideSummaryView
import com.dorbetix.dorbetix.ui.ride.TripView
import com.dorbetix.dorbetix.ui.ride.onboarding.RideOnboardingView
import com.dorbetix.dorbetix.ui.schedule.ScheduleView
import com.dorbetix.dorbetix.ui.shared.RouteView
import com.dorbetix.dorbetix.ui.shared.SavedAddressView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.main.newmap.DriverLocation
import com.dorbetix.dorbetix.workflows.main.newmap.PickupLocation
import com.dorbetix.dorbetix.workflows.main.newmap.TripDestination
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostMaps
import com.dorbetix.host.Member
import com.dorbetix.model.database.daos.AddressType
import com.dorbetix.stubs.server.Trip
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.ceil

@RunWith(RobolectricTestRunner::class)
class RideTest : AppTest() {
    private val member get() = AppHost.server.state.customers.values.first { it.email == Member.EMAIL }

    private val rides get() = AppHost.server.state.rides

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The rides on the server before the test: the seed's past ride stays as it is. */
    private lateinit var before: Set<Int>

    @Before
    fun noteTrips() {
        before = rides.trips.keys.toSet()
    }

    /** The member's rides on the server that this test made, newest last. */
    private fun trips() = rides.trips.values.filter { it.customerId == member.id && it.id !in before }

    private var home: ActivityController<HomeActivity>? = null

    /**
     * The activity goes, and with it the window that keeps the screens' keyboard watchers. What
     * the test changed on the shared server goes back: the member's new rides end and leave the
     * history, the drivers are free, and the member's choices are unset.
     */
    @After
    fun endTest() {
        home?.pause()?.stop()?.destroy()
        synchronized(AppHost.server.state) {
            trips().forEach { it.status = "cancelled" }
            rides.trips.values.removeAll(trips())
            rides.drivers.forEach { it.tripId = null }
            member.addresses.remove("work")
            member.favoriteDrivers.clear()
            member.radioStationId = null
            member.doNotDisturb = null
        }
    }

    /** The seeded member, logged in and with the profile loaded, on the map. */
    private fun loggedIn() {
        val activity = Member.home().also { home = it }.get()
        Member.openLogin(activity)
        Member.logIn()
        assertTrue(AppHost.settle { AppDirector.provider.customerProfile().hasCustomerProfile() && top() is MapView })
    }

    /**
     * The ride screen from the map's Ride button, past the ride tour that a member sees first; its
     * request button, once it offers the request.
     */
    private fun openRide(): View {
        Member.screen().findViewById<View>(R.id.rideBackground).performClick()
        assertTrue(AppHost.settle { top() is RideOnboardingView || top() is RideView })
        if (top() is RideOnboardingView) Member.screen().findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(AppHost.settle { top() is RideView })
        val request = Member.screen().findViewById<TextView>(R.id.rideRequestBtn)
        assertTrue(AppHost.settle { request.text.toString() == appString(R.string.ride_button_request) })
        return request
    }

    /** The first row of the list on screen whose text holds [text], once there is one. */
    private fun row(list: RecyclerView, text: String): View {
        val rows = { (0 until list.childCount).map { list.getChildAt(it) }.filter { text in AppHost.texts(it).joinToString() } }
        assertTrue(AppHost.settle { rows().isNotEmpty() })
        return rows().first()
    }

    private fun pick(list: RecyclerView, text: String) = row(list, text).performClick()

    /** From the map (or the route screen, [opened]): a place searched for as the destination and picked. */
    private fun enterDestination(place: String, opened: Boolean = false) {
        if (!opened) Member.screen().findViewById<View>(R.id.destinationInput).performClick()
        assertTrue(AppHost.settle { top() is RouteView })
        val route = Member.screen()
        route.findViewById<EditText>(R.id.destinationText).requestFocus()
        route.findViewById<EditText>(R.id.destinationText).setText(place)
        pick(route.findViewById(R.id.placesList), place)
        assertTrue(AppHost.settle { top() is MapView && Member.screen().findViewById<TextView>(R.id.destinationInput).text.toString() == place })
    }

    /**
     * The work address is saved through its own screen and reaches the server and the Room
     * cache; the place search finds the server's places for the pickup and the destination; the
     * saved address is offered again on the route screen and taken as the destination.
     */
    @Test
    fun savesTheWorkAddressAndEntersTheRoute() {
        loggedIn()
        Member.screen().findViewById<View>(R.id.destinationInput).performClick()
        assertTrue(AppHost.settle { top() is RouteView })
        Member.screen().findViewById<View>(R.id.work).performClick()
        assertTrue(AppHost.settle { top() is SavedAddressView })
        val saved = Member.screen()
        saved.findViewById<EditText>(R.id.locationText).setText("Pike Place")
        pick(saved.findViewById(R.id.recycler), "Pike Place Market")
        saved.findViewById<View>(R.id.save).performClick()
        assertTrue(AppHost.settle { top() is RouteView && member.addresses["work"] != null })
        assertEquals("85 Pike St", member.addresses["work"]!!["line1"])
        val cached = AppDirector.provider.addressModel().getAddressByType(AddressType.Work.name)
        assertTrue(AppHost.settle { cached.blockingGet()?.name == "Pike Place Market" })
        Member.screen().findViewById<View>(R.id.close).performClick()
        assertTrue(AppHost.settle { top() is MapView })

        Member.screen().findViewById<View>(R.id.destinationInput).performClick()
        assertTrue(AppHost.settle { top() is RouteView })
        val search = Member.screen()
        search.findViewById<EditText>(R.id.pickupText).requestFocus()
        search.findViewById<EditText>(R.id.pickupText).setText("Capitol Hill")
        pick(search.findViewById(R.id.placesList), "Capitol Hill Station")
        enterDestination("Space Needle", opened = true)
        assertEquals("Capitol Hill Station", AppDirector.provider.locationModel().getRouteDetails().src?.name)
        val destination = Member.screen().findViewById<TextView>(R.id.destinationInput)

        Member.screen().findViewById<View>(R.id.destinationInput).performClick()
        assertTrue(AppHost.settle { top() is RouteView })
        val route = Member.screen()
        route.findViewById<EditText>(R.id.destinationText).setText("")
        val work = route.findViewById<View>(R.id.work)
        assertTrue(work.isShown)
        // The row reads the cached place or the server's address, whichever comes last.
        assertTrue(AppHost.settle { "Pike" in work.findViewById<TextView>(R.id.body).text })
        work.performClick()
        assertTrue(AppHost.settle { top() is MapView && destination.text.toString() == "Pike Place Market" })
    }

    /**
     * The ride screen shows the pickup ETA and the fare that the server computes from the two
     * points; a request is searching until it is cancelled, and a second request gets the server's
     * driver, whose trip screen comes up.
     */
    @Test
    fun requestsARideAndTheDriverComes() {
        loggedIn()
        enterDestination("University of Washington")
        val request = openRide()
        val ride = Member.screen()
        val state = AppHost.server.state
        val pickup = state.places.first { it.name == "Pike Place Market" }
        val campus = state.places.first { it.name == "University of Washington" }
        val fare = ceil(rides.fare(pickup.lat to pickup.lng, campus.lat to campus.lng)).toInt()
        assertTrue(fare > state.setting("rideMinimumFare").asDouble)
        assertTrue(AppHost.settle { ride.findViewById<TextView>(R.id.price).text.toString() == fare.toString() })
        assertTrue(AppHost.settle { ride.findViewById<TextView>(R.id.etaValue).text.matches(Regex("\\d+ min")) })

        // No driver is free while the first request searches: it stays searching until it is cancelled.
        rides.drivers.forEach { it.tripId = BUSY }
        request.performClick()
        assertTrue(AppHost.settle { ride.findViewById<View>(R.id.cancel).isShown && trips().any { it.status == "new" } })
        ride.findViewById<View>(R.id.cancel).performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle { trips().last().status == "cancelled" && request.isShown })

        rides.drivers.forEach { it.tripId = null }
        request.performClick()
        assertTrue(AppHost.settle(30) { top() is TripView })
        val driver = trips().last().driver!!
        assertEquals("matched", trips().last().status)
        assertTrue(AppHost.settle { driver.name.substringBefore(' ').uppercase() in AppHost.texts(Member.screen()) })
    }

    /**
     * Outside the ride hours the Ride button opens the no-service screen with the hours, and
     * its button goes on to scheduling a ride.
     */
    @Test
    fun outsideTheRideHoursOffersScheduling() {
        val hours = AppHost.server.state.serviceTimes
        val seeded = hours.getValue(RIDE_SERVICE)
        val tomorrow = LocalDate.now(ZoneId.of("America/Los_Angeles")).dayOfWeek.value % 7
        hours[RIDE_SERVICE] = listOf(JsonArray().apply { add(tomorrow); add("07:00:00"); add(tomorrow); add("09:00:00") })
        try {
            seenRideTour()
            loggedIn()
            assertTrue(AppHost.settle { Member.screen().findViewById<TextView>(R.id.rideFooter).text.startsWith("Rides start at") })
            Member.screen().findViewById<View>(R.id.rideBackground).performClick()
            assertTrue(AppHost.settle { top() is RideScheduleView })
            val noService = Member.screen()
            assertTrue(AppHost.settle { noService.findViewById<ViewGroup>(R.id.schedule).childCount == 1 })
            assertEquals(appString(R.string.ride_unavailable_ride_on_demand), noService.findViewById<TextView>(R.id.text1).text.toString())
            noService.findViewById<View>(R.id.scheduleRideBtn).performClick()
            assertTrue(AppHost.settle { top() is ScheduleView && AppDirector.workflowExists(WorkflowKey.SCHEDULE_RIDE) })
        } finally {
            hours[RIDE_SERVICE] = seeded
        }
    }

    /**
     * Ride hours that run on from the day before into a day with no hours of its own still
     * count: the Ride button opens the ride screen.
     */
    @Test
    fun ridesInHoursRunningOnFromTheDayBefore() {
        val hours = AppHost.server.state.serviceTimes
        val seeded = hours.getValue(RIDE_SERVICE)
        val today = LocalDate.now(ZoneId.of("America/Los_Angeles")).dayOfWeek.value - 1
        hours[RIDE_SERVICE] = listOf(JsonArray().apply { add((today + 6) % 7); add("00:00:00"); add(today); add("23:59:59") })
        try {
            seenRideTour()
            loggedIn()
            assertTrue(AppHost.settle { Member.screen().findViewById<TextView>(R.id.rideFooter).text.endsWith("min away") })
            Member.screen().findViewById<View>(R.id.rideBackground).performClick()
            assertTrue(AppHost.settle { top() is RideView })
        } finally {
            hours[RIDE_SERVICE] = seeded
        }
    }

    /** With every driver busy, the Ride button opens the no-service screen for want of drivers. */
    @Test
    fun noDriverNearOffersScheduling() {
        rides.drivers.forEach { it.tripId = BUSY }
        seenRideTour()
        loggedIn()
        assertTrue(AppHost.settle { Member.screen().findViewById<TextView>(R.id.rideFooter).text.toString() == appString(R.string.service_text_ride_noeta) })
        Member.screen().findViewById<View>(R.id.rideBackground).performClick()
        assertTrue(AppHost.settle { top() is RideScheduleView })
        val noService = Member.screen()
        assertTrue(AppHost.settle { noService.findViewById<TextView>(R.id.text1).text.toString() == appString(R.string.ride_unavailable_ride_cars) })
        assertFalse(noService.findViewById<View>(R.id.schedule).isShown)
    }

    /** A request that no driver takes: the server gives up on it, and the app offers to schedule a ride. */
    @Test
    fun offersSchedulingWhenNoDriverTakesTheRide() {
        val settings = AppHost.server.state.settings
        val step = settings["tripStepSeconds"]
        settings.addProperty("tripStepSeconds", 1)
        try {
            loggedIn()
            enterDestination("Space Needle")
            val request = openRide()
            rides.drivers.forEach { it.tripId = BUSY }
            request.performClick()
            assertTrue(AppHost.settle(20) { dialog() != null })
            assertEquals("no_drivers_available", trips().last().cancellationReason)
            assertTrue(appString(R.string.no_driver_matched_message) in AppHost.texts(dialog()!!.window!!.decorView))
            dialog()!!.findViewById<View>(R.id.dialogNegative).performClick()
            assertTrue(AppHost.settle { top() is ScheduleView && AppDirector.workflowExists(WorkflowKey.SCHEDULE_RIDE) })
        } finally {
            settings.add("tripStepSeconds", step)
        }
    }

    /**
     * A destination outside the drop-off area: the map says so, and the Ride button leads back to
     * the route screen, which refuses it until a destination inside is chosen.
     */
    @Test
    fun sendsADestinationOutsideTheDropOffAreaBackToTheRoute() {
        loggedIn()
        enterDestination("Seattle-Tacoma International Airport")
        val footer = Member.screen().findViewById<TextView>(R.id.rideFooter)
        val outside = appString(R.string.ride_button_destination_outside_service_area)
        assertTrue(AppHost.settle { footer.text.toString() == outside })
        Member.screen().findViewById<View>(R.id.rideBackground).performClick()
        assertTrue(AppHost.settle { top() is RouteView && AppDirector.workflowExists(WorkflowKey.RIDE) })
        // The route screen fills in both ends, checks them with the server and clears the refused one.
        val route = Member.screen()
        val destination = route.findViewById<EditText>(R.id.destinationText)
        assertTrue(AppHost.settle { route.findViewById<EditText>(R.id.pickupText).text.isNotEmpty() && destination.text.isEmpty() })
        destination.setText("Space Needle")
        pick(route.findViewById(R.id.placesList), "Space Needle")
        assertTrue(AppHost.settle { top() is MapView && footer.text.toString() != outside })
        assertEquals("Space Needle", Member.screen().findViewById<TextView>(R.id.destinationInput).text.toString())
    }

    /** The member logged in, a ride requested to [place], and its driver's trip screen up. */
    private fun rideTo(place: String): Trip {
        loggedIn()
        enterDestination(place)
        openRide().performClick()
        assertTrue(AppHost.settle(30) { top() is TripView })
        return trips().last()
    }

    /** The markers of one kind on the map. */
    private inline fun <reified T> markers() = HostMaps.markers().filter { it.tag is T }

    /**
     * The trip screen shows the server's driver and car and how far off the driver is; the
     * map shows the driver, the pickup, the destination and the route between them, and the driver
     * moves as the ride goes on; the phone button dials the driver; quiet time reaches the server;
     * the driver's details show the server's rating.
     */
    @Test
    fun followsTheTrip() {
        val trip = rideTo("Space Needle")
        val driver = trip.driver!!
        val screen = Member.screen()
        assertTrue(AppHost.settle { screen.findViewById<TextView>(R.id.carPlate).text.toString() == driver.vehicle["plate"].asString })
        assertEquals(driver.vehicle["make"].asString, screen.findViewById<TextView>(R.id.carMake).text.toString())
        assertEquals(driver.name.substringBefore(' ').uppercase(), screen.findViewById<TextView>(R.id.name).text.toString())
        assertTrue(AppHost.settle { screen.findViewById<TextView>(R.id.status).text.isNotBlank() })
        assertTrue(AppHost.settle { markers<DriverLocation>().size == 1 && markers<PickupLocation>().size == 1 && markers<TripDestination>().size == 1 })
        assertEquals(trip.end!!["lat"] as Double, markers<TripDestination>().single().position.latitude, 1e-6)
        // The route from the server's directions runs from the pickup to the destination.
        val route = { HostMaps.lines().singleOrNull()?.points.orEmpty() }
        assertTrue(AppHost.settle { route().size > 1 })
        assertEquals(markers<PickupLocation>().single().position.latitude, route().first().latitude, 1e-5)
        assertEquals(trip.end!!["lat"] as Double, route().last().latitude, 1e-5)

        screen.findViewById<View>(R.id.phone).performClick()
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:${driver.phone}", dial.data.toString())

        screen.findViewById<View>(R.id.tempSelector).performClick()
        screen.findViewById<CompoundButton>(R.id.quietToggle).isChecked = true
        assertTrue(AppHost.settle { member.doNotDisturb == true })

        screen.findViewById<View>(R.id.driverImage).performClick()
        assertTrue(AppHost.settle { top() is DriverDetailsView })
        val details = Member.screen()
        assertTrue(AppHost.settle { details.findViewById<TextView>(R.id.driverRate).text.toString() == driver.score.toString() })
        details.findViewById<View>(R.id.close).performClick()
        assertTrue(AppHost.settle { top() is TripView })

        val matchedAt = markers<DriverLocation>().single().position
        assertTrue(AppHost.settle(40) { trip.status == "picked_up" && screen.findViewById<TextView>(R.id.status).text.toString() == appString(R.string.trip_in_progress) })
        assertTrue(AppHost.settle { markers<DriverLocation>().single().position != matchedAt && markers<PickupLocation>().isEmpty() })
    }

    /** The radio station chosen on the trip reaches the server and shows on the trip screen. */
    @Test
    fun choosesTheRadioStation() {
        rideTo("Space Needle")
        val radio = Member.screen().findViewById<TextView>(R.id.radioValue)
        radio.performClick()
        assertTrue(AppHost.settle { top() is RadioView })
        val stations = Member.screen()
        pick(stations.findViewById(R.id.recycler), "KEXP")
        stations.findViewById<View>(R.id.setStation).performClick()
        assertTrue(AppHost.settle { top() is TripView && member.radioStationId == 1 })
        assertTrue(AppHost.settle { radio.text.toString() == "KEXP" })
    }

    /**
     * The trip is cancelled before pickup; the reason chosen reaches the server with the
     * cancelled trip, and the map comes back.
     */
    @Test
    fun cancelsWithAReason() {
        val trip = rideTo("Space Needle")
        // Below the trip's other rows, Cancel is brought on screen whole, as the member scrolls to
        // it (the panel slides up as frames are drawn).
        val cancel = Member.screen().findViewById<View>(R.id.cancel)
        val shown = Rect()
        assertTrue(AppHost.settle {
            cancel.rootView.draw(Canvas())
            cancel.requestRectangleOnScreen(Rect(0, 0, cancel.width, cancel.height), true)
            cancel.getGlobalVisibleRect(shown) && shown.height() == cancel.height
        })
        cancel.performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle { top() is RideCancellationView })
        assertEquals("cancelled", trip.status)
        val reasons = Member.screen()
        row(reasons.findViewById(R.id.reasonList), "The driver is taking too long").findViewById<View>(R.id.text).performClick()
        reasons.findViewById<View>(R.id.subtmitBtn).performClick()
        assertTrue(AppHost.settle { trip.reasons == listOf("driver_late") })
        assertTrue(AppHost.settle { top() is RideView && markers<DriverLocation>().isEmpty() })
    }

    /**
     * At drop-off the member rates the driver and marks a favourite, which reach the server;
     * the summary shows the fare charged and the receipt comes from the server.
     */
    @Test
    fun ratesTheDriverAndSeesTheReceipt() {
        val trip = rideTo("Seattle Central Library")
        assertTrue(AppHost.settle(60) { top() is RateRideView })
        val rate = Member.screen()
        rate.findViewById<View>(R.id.driver4).performClick()
        rate.findViewById<View>(R.id.service3).performClick()
        rate.findViewById<View>(R.id.favorite).performClick()
        rate.findViewById<View>(R.id.next).performClick()
        assertTrue(AppHost.settle { trip.rating != null && trip.driver!!.id in member.favoriteDrivers })
        assertEquals(5, trip.rating!!["driverScore"].asInt)
        assertEquals(4, trip.rating!!["serviceScore"].asInt)

        assertTrue(AppHost.settle { top() is RideSummaryView })
        val charged = trip.payment!!["total_to_charge_display"] as String
        assertEquals(charged, Member.screen().findViewById<TextView>(R.id.price).text.toString())
        Member.screen().findViewById<View>(R.id.receipt).performClick()
        assertTrue(AppHost.settle { top() is ReceiptView && charged in AppHost.texts(Member.screen()).joinToString() })
    }

    private fun appString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The member has seen the ride tour on this device before. */
    private fun seenRideTour() = RuntimeEnvironment.getApplication().getSharedPreferences("member_auth_profile", 0)
            .edit().putBoolean("ride_ftue", true).apply()

    private companion object {
        const val RIDE_SERVICE = 5
        const val BUSY = -1
    }
}
