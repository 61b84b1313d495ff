package com.dorbetix.dorbetix

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.ondemand.CarParkedView
import com.dorbetix.dorbetix.ui.ondemand.EnterPinView
import com.dorbetix.dorbetix.ui.profile.MyTripsView
import com.dorbetix.dorbetix.ui.profile.ReceiptView
import com.dorbetix.dorbetix.ui.reserve.ConditionReportView
import com.dorbetix.dorbetix.ui.reserve.ScheduledRentalTripDurationView
import com.dorbetix.dorbetix.ui.profile.WebView
import com.dorbetix.dorbetix.ui.schedule.ScheduleTimeView
import com.dorbetix.dorbetix.ui.schedule.ScheduleView
import com.dorbetix.dorbetix.ui.schedule.ScheduledRentalView
import com.dorbetix.dorbetix.ui.schedule.ScheduledRideView
import com.dorbetix.dorbetix.ui.shared.RouteView
import com.dorbetix.dorbetix.ui.vehicle.RateVehicleView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostLocation
import com.dorbetix.host.HostMaps
import com.dorbetix.host.Member
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class ScheduleTest : AppTest() {
    private lateinit var home: ActivityController<HomeActivity>

    private val activity get() = home.get()

    private val server get() = AppHost.server.state

    private val token get() = AppDirector.provider.customerProfile().getAuthProfile().authToken

    private val rentalsBefore = mutableSetOf<String>()

    @Before
    fun rememberRentals() = synchronized(server) { rentalsBefore += server.rentals.rentals.keys }

    /** The bookings that a test made go, and so do the rentals that picked them up, freeing their cars. */
    @After
    fun noBookings() = synchronized(server) {
        server.rides.scheduled.clear()
        server.rentals.scheduled.clear()
        server.rentals.rentals.keys.retainAll(rentalsBefore)
        server.rentals.cars.filter { it.rentalId != null && it.rentalId !in rentalsBefore }.forEach {
            it.rentalId = null
            it.doorsLocked = true
        }
    }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun logIn() {
        home = Member.home()
        Member.openLogin(activity)
        Member.logIn()
        assertTrue("${AppHost.controllers(AppDirector.contentRouter)}", AppHost.settle {
            AppDirector.provider.customerProfile().hasCustomerProfile() && !AppDirector.workflowExists(WorkflowKey.LOGIN) && top() is MapView
        })
    }

    /** Sends a GET to [url] with [headers], or a POST of the form [body] (JSON when [json]); returns the reply. */
    private fun http(url: String, headers: Map<String, String>, body: Map<String, String>? = null, json: Boolean = false): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        body?.let { form ->
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { out ->
                out.write((if (json) Gson().toJson(form) else form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }).toByteArray())
            }
        }
        assertEquals(200, connection.responseCode)
        return connection.inputStream.use { String(it.readBytes()) }
    }

    /** The upcoming tab of the drawer's trips, once it lists [count] bookings. */
    private fun upcoming(count: Int): RecyclerView {
        val drawer = Member.drawer(activity)
        drawer.findViewById<View>(R.id.myTrip).performClick()
        assertTrue(AppHost.settle { top() is MyTripsView && top().view != null })
        val trips = Member.screen()
        trips.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        lateinit var list: RecyclerView
        assertTrue(AppHost.settle {
            (top() as MyTripsView).controllerMap[1]?.view?.findViewById<RecyclerView>(R.id.tripList)?.also { list = it }?.childCount == count
        })
        return list
    }

    /** Gets the reservation page with [headers] and sends its form as the member fills it in, for [start]; returns the reply. */
    private fun book(headers: Map<String, String>, start: Instant = Instant.now().plus(3, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS)): String {
        val url = server.url("reserve")
        val page = http(url, headers)
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(page).associate { it.groupValues[1] to it.groupValues[2] }
        val firstOption = { name: String -> Regex("name=\"$name\"><option value=\"([^\"]+)\"").find(page)!!.groupValues[1] }
        return http(url, emptyMap(), fields + mapOf("vehicle_type_id" to firstOption("vehicle_type_id"),
                "place" to firstOption("place"), "start" to start.atOffset(ZoneOffset.UTC).toLocalDateTime().toString(), "hours" to "3"))
    }

    /** The [index]th pickup slot that the server offers tomorrow (UTC text). */
    private fun slot(index: Int): String {
        val tomorrow = LocalDate.now(ZoneId.of("America/Los_Angeles")).plusDays(1)
        val times = http(server.url("v0/scheduled_rides/available_times?role=customer&service_id=5&start_date=$tomorrow"), emptyMap())
        return Gson().fromJson(times, Array<String>::class.java)[index]
    }

    /** A ride that the member has scheduled at [pickup], from the library to Pike Place. */
    private fun bookRide(pickup: String) = http(server.url("v0/scheduled_rides"), mapOf("Authorization" to "Bearer $token"), mapOf(
            "service_id" to "5", "scheduled_for_pickup_at" to pickup, "start_location_lat" to "47.6067", "start_location_lng" to "-122.3325",
            "start_location_display_name" to "Seattle Central Library", "end_location_lat" to "47.6097", "end_location_lng" to "-122.3422",
            "end_location_display_name" to "Pike Place Market"), json = true)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** From the schedule screen: the time screen, its date and time set to [utc] on the device's clock. */
    private fun timeAt(utc: String): View {
        Member.screen().findViewById<View>(R.id.timeText).performClick()
        assertTrue(AppHost.settle { top() is ScheduleTimeView })
        val time = Member.screen()
        val at = Instant.parse(utc).atZone(ZoneId.systemDefault())
        time.findViewById<View>(R.id.datePicker).performClick()
        assertTrue(AppHost.settle { dialog() is DatePickerDialog })
        (dialog() as DatePickerDialog).apply {
            updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        time.findViewById<TimePicker>(R.id.timePicker).apply {
            hour = at.hour
            minute = at.minute / 5
        }
        return time
    }

    /** The time screen set to [utc] and taken back to the schedule screen. */
    private fun pickTime(utc: String) {
        val time = timeAt(utc)
        assertTrue(AppHost.settle { time.findViewById<View>(R.id.setTime).isEnabled })
        time.findViewById<View>(R.id.setTime).performClick()
        assertTrue(AppHost.settle { top() is ScheduleView })
    }

    /** The member's one scheduled ride on the server that is still to come. */
    private fun scheduledRide() = server.rides.scheduled.values.single { it["status"] == "scheduled" }

    /**
     * The map's reserve button opens the server's reservation page at the settings' URL, with
     * the member's token; a booking made on that page is listed among the member's upcoming trips.
     */
    @Test
    fun reservesACarAhead() {
        logIn()
        val reserve = Member.screen().findViewById<View>(R.id.driveSchedule)
        assertTrue(AppHost.settle { reserve.isShown })
        reserve.performClick()
        assertTrue(AppHost.settle { top() is WebView })
        val web = shadowOf(Member.screen().findViewById<android.webkit.WebView>(R.id.web))
        assertTrue(AppHost.settle { web.lastLoadedUrl != null })
        assertEquals(server.url("reserve"), web.lastLoadedUrl)
        assertEquals("Bearer $token", web.lastAdditionalHttpHeaders["Authorization"])
        assertTrue(book(web.lastAdditionalHttpHeaders).contains("Reserved"))

        activity.onBackPressed()
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.SCHEDULE_RENTAL) })
        upcoming(1)
    }

    /**
     * From the map's schedule button, a pickup and a destination searched for, a time slot
     * that the server offers and the fare; the server keeps the ride, which the summary shows and
     * the upcoming trips list.
     */
    @Test
    fun schedulesARide() {
        logIn()
        openSchedule().findViewById<View>(R.id.pickupText).performClick()
        assertTrue(AppHost.settle { top() is RouteView })
        // The place picked fills in the pickup under its whole name.
        search(R.id.pickupText, "Central Library")
        assertTrue(AppHost.settle { text(Member.screen(), R.id.pickupText) == "Seattle Central Library" })
        search(R.id.destinationText, "Pike Place")
        assertTrue(AppHost.settle { top() is ScheduleView && text(Member.screen(), R.id.destinationText).startsWith("Pike Place") })
        val pickup = slot(2)
        pickTime(pickup)
        val schedule = Member.screen()
        assertTrue(AppHost.settle { schedule.findViewById<View>(R.id.fareAmount).isShown && schedule.findViewById<View>(R.id.schedule).isEnabled })
        val fare = text(schedule, R.id.fareAmount)
        schedule.findViewById<View>(R.id.schedule).performClick()

        assertTrue(AppHost.settle { top() is ScheduledRideView })
        val ride = scheduledRide()
        assertEquals(pickup, ride["scheduled_for_pickup_at_date_time"])
        assertEquals("$" + String.format("%.2f", ride["fare_estimate"] as Double), text(Member.screen(), R.id.fareValue))
        assertTrue(fare.isNotEmpty())
        Member.screen().findViewById<View>(R.id.positive).performClick()
        assertTrue(AppHost.settle { top() is MyTripsView })
        upcomingShown(1)
    }

    /** A service with no bookable dates: the time screen's date picker still opens. */
    @Test
    fun datePickerOpensWithNoBookableDates() {
        val days = server.settings["scheduleDaysAhead"]
        server.settings.addProperty("scheduleDaysAhead", -1)
        try {
            logIn()
            openSchedule().findViewById<View>(R.id.timeText).performClick()
            assertTrue(AppHost.settle { (top() as? ScheduleTimeView)?.presenter?.availableTimes?.isEmpty() == true })
            Member.screen().findViewById<View>(R.id.datePicker).performClick()
            assertTrue(AppHost.settle { dialog() is DatePickerDialog })
        } finally {
            server.settings.add("scheduleDaysAhead", days)
        }
    }

    /** The map's schedule button, then the schedule screen. */
    private fun openSchedule(): View {
        val button = Member.screen().findViewById<View>(R.id.rideSchedule)
        assertTrue(AppHost.settle { button.isShown && button.isEnabled })
        button.performClick()
        assertTrue(AppHost.settle { top() is ScheduleView })
        return Member.screen()
    }

    /** On the route screen: [place] typed into [field] and the place found picked. */
    private fun search(field: Int, place: String) {
        val route = Member.screen()
        route.findViewById<EditText>(field).requestFocus()
        route.findViewById<EditText>(field).setText(place)
        val places = route.findViewById<RecyclerView>(R.id.placesList)
        val found = { (0 until places.childCount).map { places.getChildAt(it) }.firstOrNull { place in AppHost.texts(it).joinToString() } }
        assertTrue("$place among ${AppHost.texts(places)}", AppHost.settle { found() != null })
        found()!!.performClick()
    }

    /** The upcoming tab of the trips on screen, once it lists [count] bookings. */
    private fun upcomingShown(count: Int): RecyclerView {
        Member.screen().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        lateinit var list: RecyclerView
        assertTrue(AppHost.settle {
            (top() as? MyTripsView)?.controllerMap?.get(1)?.view?.findViewById<RecyclerView>(R.id.tripList)?.also { list = it }?.childCount == count
        })
        return list
    }

    /**
     * A scheduled ride managed: opened from the upcoming trips, moved to a later slot (the server's ride
     * follows), then cancelled there.
     */
    @Test
    fun editsAndCancelsAScheduledRide() {
        logIn()
        bookRide(slot(2))
        // The ride is tapped once the list has settled; its map shows the pickup and the destination.
        val settled = upcoming(1)
        AppHost.settle(1)
        settled.getChildAt(0).performClick()
        assertTrue(AppHost.settle { top() is ScheduledRideView && HostMaps.markers().size == 2 })
        assertTrue(text(Member.screen(), R.id.destinationValue).startsWith("Pike Place Market"))
        Member.screen().findViewById<View>(R.id.positive).performClick()
        assertTrue(AppHost.settle { top() is ScheduleView })
        val later = slot(4)
        pickTime(later)
        Member.screen().findViewById<View>(R.id.schedule).performClick()
        assertTrue(AppHost.settle { top() is ScheduledRideView })
        val moved = scheduledRide()
        assertEquals(later, moved["scheduled_for_pickup_at_date_time"])
        Member.screen().findViewById<View>(R.id.positive).performClick()

        val list = upcomingShown(1)
        assertTrue(AppHost.settle { (top() as MyTripsView).presenter.showUpcoming.value?.single()?.scheduleRide?.id == moved["id"] })
        list.getChildAt(0).performClick()
        assertTrue(AppHost.settle { top() is ScheduledRideView })
        Member.screen().findViewById<View>(R.id.negative).performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle { server.rides.scheduled.values.none { it["status"] == "scheduled" } })
        assertTrue(AppHost.settle { top() is MyTripsView })
        upcomingShown(0)
    }

    /** A scheduled rental managed: its times and place from the server, then cancelled there. */
    @Test
    fun viewsAndCancelsAScheduledRental() {
        logIn()
        book(mapOf("Authorization" to "Bearer $token"))
        upcoming(1).getChildAt(0).performClick()
        assertTrue(AppHost.settle { top() is ScheduledRentalView })
        val booking = server.rentals.scheduled.values.single()
        val rental = Member.screen()
        val start = Instant.parse(booking["scheduled_start_date_time"] as String).atZone(ZoneId.systemDefault())
        assertEquals(String.format("%d:%02d%s", (start.hour + 11) % 12 + 1, start.minute, if (start.hour < 12) "am" else "pm"),
                text(rental, R.id.reservationStartTime))
        val type = Gson().fromJson(http(server.url("v1/vehicles/types"), emptyMap()), JsonArray::class.java)
                .map { it.asJsonObject }.single { it["id"].asString == booking["vehicle_type_id"] }
        assertTrue(AppHost.settle { text(rental, R.id.carTypeDescription).endsWith(type["model"].asString) })
        rental.findViewById<View>(R.id.cancelReservationButton).performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle { booking["status"] == "cancelled" })
        assertTrue(AppHost.settle { top() is MyTripsView })
        upcomingShown(0)
    }

    /**
     * When a booking's time comes the server holds a car, and the app picks it up in the
     * scheduled drive when the member comes back to it: the held car unlocks, the PIN starts the
     * trip, whose screen shows the held car and which is ended early there; the condition report
     * is sent, the car is rated, the receipt shows and the map comes back.
     */
    @Test
    fun picksUpABookedCar() {
        logIn()
        book(mapOf("Authorization" to "Bearer $token"), Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS))
        assertTrue(AppHost.settle { server.rentals.scheduled.values.single()["status"] == "started" })
        // The member comes back to the app, which finds the held car.
        home.pause().stop().restart().start().resume()
        assertTrue(AppHost.settle { top() is CarParkedView && AppDirector.workflowExists(WorkflowKey.SCHEDULED_DRIVE) })
        val booking = server.rentals.scheduled.values.single()
        val rental = server.rentals.rentals.getValue(booking["rental_id"] as String)
        HostLocation.place(LatLng(rental.car.lat, rental.car.lng))
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.unlockBtn).isEnabled })
        Member.swipe(R.id.unlockBtn, true)
        assertTrue(AppHost.settle(20) { top() is EnterPinView })
        Member.screen().findViewById<EditText>(R.id.pin).setText(Member.PIN)
        assertTrue(AppHost.settle(30) { top() is ScheduledRentalTripDurationView })
        assertEquals("BOOKED_DRIVE", rental.status)
        assertEquals(rental.car.plate, (top() as ScheduledRentalTripDurationView).presenter.car.value?.plate)

        Member.screen().findViewById<View>(R.id.txtEndNow).performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle(20) { top() is ConditionReportView })
        assertEquals("ENDED", rental.status)
        Member.screen().findViewById<View>(R.id.btnNext).performClick()
        assertTrue(AppHost.settle(20) { top() is RateVehicleView })
        Member.screen().findViewById<View>(R.id.vehicle4).performClick()
        Member.screen().findViewById<View>(R.id.service4).performClick()
        val next = Member.screen().findViewById<View>(R.id.next)
        assertTrue(AppHost.settle { next.isEnabled })
        next.performClick()
        assertTrue(AppHost.settle(20) { top() is ReceiptView })
        assertEquals(5, rental.rating!!["serviceScore"].asInt)
        assertEquals(rental.car.id.toString(), server.rentals.damages.values.last()["vehicleId"].asString)
        activity.onBackPressed()
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.SCHEDULED_DRIVE) })
    }

    /** A held car cancelled elsewhere while its screen shows ends the scheduled drive, and the map comes back. */
    @Test
    fun heldCarCancelledElsewhereEndsTheDrive() {
        logIn()
        book(mapOf("Authorization" to "Bearer $token"), Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS))
        assertTrue(AppHost.settle { server.rentals.scheduled.values.single()["status"] == "started" })
        home.pause().stop().restart().start().resume()
        assertTrue(AppHost.settle { top() is CarParkedView && AppDirector.workflowExists(WorkflowKey.SCHEDULED_DRIVE) })
        val rentalId = server.rentals.scheduled.values.single()["rental_id"] as String
        val cancel = URL(server.url("v0/rentals/$rentalId/actions/cancel_rental")).openConnection() as HttpURLConnection
        cancel.requestMethod = "POST"
        cancel.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(204, cancel.responseCode)
        assertTrue(AppHost.settle { top() is MapView && !AppDirector.workflowExists(WorkflowKey.SCHEDULED_DRIVE) })
    }

    /** A booking cancelled elsewhere can't be cancelled again: the app says so and the server keeps it cancelled. */
    @Test
    fun cancelledBookingIsRefused() {
        logIn()
        book(mapOf("Authorization" to "Bearer $token"))
        upcoming(1).getChildAt(0).performClick()
        assertTrue(AppHost.settle { top() is ScheduledRentalView })
        val booking = server.rentals.scheduled.values.single()
        booking["status"] = "cancelled"
        Member.screen().findViewById<View>(R.id.cancelReservationButton).performClick()
        assertTrue(AppHost.settle { dialog() != null })
        dialog()!!.findViewById<View>(R.id.dialogPositive).performClick()
        assertTrue(AppHost.settle { AppHost.texts(dialog()!!.window!!.decorView).contains(activity.getString(R.string.trip_cancel_error_message)) })
        assertTrue(top() is ScheduledRentalView)
        assertEquals("cancelled", booking["status"])
    }

    /**
     * The time screen's refusals, each told in its own words, and neither time set: a time between
     * the server's slots, and a slot that the member's ride already takes.
     */
    @Test
    fun takenSlotIsRefused() {
        logIn()
        val taken = slot(2)
        bookRide(taken)
        openSchedule()
        val between = timeAt(Instant.parse(slot(6)).plus(15, ChronoUnit.MINUTES).toString())
        val unavailable = between.findViewById<TextView>(R.id.error)
        assertTrue(AppHost.settle { unavailable.isShown && unavailable.text == activity.getString(R.string.schedule_conflict_error) })
        assertEquals("This time is not available. Choose another time.", unavailable.text.toString())
        assertTrue(!between.findViewById<View>(R.id.setTime).isEnabled)
        between.findViewById<View>(R.id.close).performClick()
        assertTrue(AppHost.settle { top() is ScheduleView })

        val time = timeAt(taken)
        val error = time.findViewById<TextView>(R.id.error)
        assertTrue(AppHost.settle { error.isShown && error.text == activity.getString(R.string.schedule_times_error) })
        assertEquals("You already have a ride at this time.", error.text.toString())
        assertTrue(!time.findViewById<View>(R.id.setTime).isEnabled)
    }
}
