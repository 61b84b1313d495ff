package com.dorbetix.dorbetix

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.login.LoginView
import com.dorbetix.dorbetix.ui.main.drive.DriveView
import com.dorbetix.dorbetix.ui.main.drivealt.DriveAltView
import com.dorbetix.dorbetix.ui.main.filter.FilterView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.main.onboarding.drive.DriveFTUEView
import com.dorbetix.dorbetix.ui.main.ride.RideView
import com.dorbetix.dorbetix.ui.ondemand.CarParkedView
import com.dorbetix.dorbetix.ui.registration.MembershipAgreementView
import com.dorbetix.dorbetix.ui.registration.PaymentVerificationView
import com.dorbetix.dorbetix.ui.registration.driver.LicenseLandingView
import com.dorbetix.dorbetix.ui.registration.driver.PinCreationView
import com.dorbetix.dorbetix.ui.ride.onboarding.UnauthorizedRideOnboardingView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCar
import com.dorbetix.dorbetix.workflows.main.newmap.RideDriver
import com.dorbetix.dorbetix.workflows.main.newmap.ServiceRegion
import com.dorbetix.dorbetix.workflows.main.newmap.UserLocation
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostLocation
import com.dorbetix.host.HostMaps
import com.dorbetix.host.HostStripe
import com.dorbetix.host.Member
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.jumio.nv.NetverifyScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapJobsTest : AppTest() {
    private val state get() = AppHost.server.state

    private val member get() = state.customers.getValue("1001")

    private val lapsed get() = state.customers.getValue("1003")

    /** What the tests changed on the server, undone after each. */
    private val undo = mutableListOf<() -> Unit>()

    @After
    fun restoreServer() = synchronized(state) { undo.forEach { it() } }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun tap(id: Int) = Member.screen().findViewById<View>(id).performClick()

    private fun text(id: Int) = Member.screen().findViewById<TextView>(id).text.toString()

    private fun list() = Member.screen().findViewById<RecyclerView>(R.id.recycler)

    /** The rows of the list on top that RecyclerView has laid out (those on screen). */
    private fun rows(): List<View> = (0 until list().childCount).map { list().getChildAt(it) }

    private fun logIn(activity: HomeActivity, email: String = Member.EMAIL) {
        Member.openLogin(activity)
        Member.logIn(email = email)
        assertTrue(AppHost.settle { top() is MapView && AppDirector.provider.authModel().isLoggedIn() })
    }

    /** The banners on top of the map, each by its message. */
    private fun banners(activity: HomeActivity): Map<String, View> {
        val list = activity.findViewById<RecyclerView>(R.id.banner_list)
        if (!list.isShown) return emptyMap()
        return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.banner_message).text.toString() }
    }

    /** The payment screen filled in with a card and its billing address, as the member types them. */
    private fun enterCard() {
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.paymentDetailsContainer).isShown })
        Member.enterCard()
    }

    /** The hold is let go through the app, so that the car is free for the next test. */
    private fun letGo(car: Long) {
        AppDirector.provider.rentalModel().cancelRental().subscribe({}, {})
        assertTrue(AppHost.settle { state.rentals.cars.single { it.id == car }.rentalId == null })
    }

    private fun cars() = HostMaps.markers().mapNotNull { (it.tag as? DriveCar)?.car?.id }.toSet()

    private fun drivers() = HostMaps.markers().count { it.tag is RideDriver }

    /** The user moves the map with a gesture: the map tells the app so, then moves its camera. */
    private fun moveMap(update: () -> CameraUpdate) {
        var map: GoogleMap? = null
        Member.screen().findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync { map = it }
        AppHost.settle { map != null }
        (top() as MapView).onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        map!!.moveCamera(update())
    }

    /** Whether the map cuts the area of [service] out of its grey. */
    private fun areaDrawn(service: Int) = state.regions.single { it.service == service }.polygon.map { (lat, lng) -> LatLng(lat, lng) }.let { area ->
        HostMaps.polygons().any { it.holes.size == 1 && area.all { point -> PolyUtil.containsLocation(point, it.holes[0], true) } }
    }

    /**
     * The map tells the walk to the nearest car and the wait for a ride, and draws the drive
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
        assertTrue(AppHost.settle { areaDrawn(1) })

        moveMap { CameraUpdateFactory.zoomTo(5f) }
        assertTrue(AppHost.settle { HostMaps.markers().mapNotNull { (it.tag as? ServiceRegion)?.name }.toSet() == setOf("Seattle", "Portland") })
        moveMap { CameraUpdateFactory.newLatLngZoom(LatLng(45.5189, -122.6793), 15f) }
        assertTrue(AppHost.settle { cars() == setOf(201L) })
    }

    /**
     * The home map on a first launch, with the server slow to answer: the service area that comes while the
     * onboarding covers the map (the map settling on the member behind it) is drawn once the
     * onboarding is closed.
     */
    @Test
    fun serviceAreaIsDrawnAfterTheOnboarding() {
        // The server answers nothing while the test holds its state: no area comes before the onboarding.
        synchronized(state) {
            AppHost.launch()
            assertTrue(AppHost.settle { top() is OnboardingView })
        }
        val map = AppHost.controllers(AppDirector.contentRouter).filterIsInstance<MapView>().single().view!!
        map.findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync {
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(HostLocation.START, 15f))
        }
        AppHost.settle(2)
        tap(R.id.closeBtn)
        assertTrue(AppHost.settle { top() is MapView && areaDrawn(1) })
    }

    /**
     * The home map on a phone lying still: its sensors pass the fix on again, so a car that parks near the
     * member and drivers who come by after the map opened are found then.
     */
    @Test
    fun walkTimeAndDriversFollowWhatComesNearLater() {
        val parked = state.rentals.cars.filter { it.serviceId == 1 }.associateWith { it.lat }
        val waiting = state.rides.drivers.associateWith { it.position(state.now()) }
        // At first the cars and the drivers are a degree (110 km) north, out of the member's reach.
        fun place(north: Double) = synchronized(state) {
            parked.forEach { (car, lat) -> car.lat = lat + north }
            waiting.forEach { (driver, at) -> driver.driveTo(at.first + north, at.second, state.now(), state.now()) }
        }
        place(1.0)
        try {
            Member.home()
            assertTrue(AppHost.settle { HostMaps.markers().any { it.tag is UserLocation && it.title != null } })
            assertEquals("Select a car", text(R.id.driveFooter))
            assertEquals(0, drivers())
        } finally {
            place(0.0)
        }
        assertTrue(AppHost.settle(15) { text(R.id.driveFooter).matches(Regex("\\d+ min walk")) && drivers() == 3 })
    }

    /**
     * The first run's onboarding pages through and closes; the drive tour shows the first
     * time a car is opened, and neither comes back, not even at the next launch.
     */
    @Test
    fun onboardingAndDriveTourShowOnce() {
        val controller = AppHost.launch()
        assertTrue(AppHost.settle { top() is OnboardingView })
        val ready = controller.get().getString(R.string.onboarding_ready)
        assertFalse(ready in AppHost.texts(Member.screen()))
        Member.screen().findViewById<ViewPager>(R.id.pager).currentItem = 4
        assertTrue(AppHost.settle { ready in AppHost.texts(Member.screen()) })
        tap(R.id.closeBtn)
        assertTrue(AppHost.settle { top() is MapView })

        tap(R.id.driveBackground)
        assertTrue(AppHost.settle { top() is DriveFTUEView })
        Member.screen().findViewById<ViewPager>(R.id.pager).currentItem = 3
        val last = controller.get().getString(R.string.drive_unauth_onboarding_fourth_view_header_one)
        assertTrue(AppHost.settle { last in AppHost.texts(Member.screen()) })
        tap(R.id.closeBtn)
        assertTrue(AppHost.settle { top() is MapView })
        tap(R.id.driveBackground)
        assertTrue(AppHost.settle { top() is DriveView })

        controller.pause().stop().destroy()
        AppHost.reset()
        val again = AppHost.launch().get()
        assertTrue(AppHost.settle { again.findViewById<View>(R.id.intro_overlay).visibility == View.GONE })
        AppHost.settle(1)
        assertTrue(top() is MapView)
    }

    /** The ride tour shows the first time Ride is tapped, closes onto the ride, and then stays away. */
    @Test
    fun rideTourShowsOnce() {
        val activity = Member.home().get()
        tap(R.id.rideBackground)
        assertTrue(AppHost.settle { top() is UnauthorizedRideOnboardingView })
        tap(R.id.closeBtn)
        assertTrue(AppHost.settle { top() is RideView })
        activity.onBackPressed()
        assertTrue(AppHost.settle { top() is MapView })
        tap(R.id.rideBackground)
        assertTrue(AppHost.settle { top() is RideView })
    }

    /**
     * A group of car types taken out of the filter leaves the map and the car list; the
     * filter cleared (after its confirmation) brings them all back.
     */
    @Test
    fun filterNarrowsTheCarsAndClearingBringsThemBack() {
        Member.home()
        val all = state.rentals.cars.filter { it.serviceId == 1 }.map { it.id }.toSet()
        val large = state.rentals.cars.filter { it.typeId == "8" }.map { it.id }.toSet()
        assertTrue(AppHost.settle { cars() == all })
        tap(R.id.filter)
        assertTrue(AppHost.settle { top() is FilterView && rows().size == 2 })
        rows().single { it.findViewById<TextView>(R.id.name).text == "Large" }.performClick()
        tap(R.id.close)
        assertTrue(AppHost.settle { top() is MapView && cars() == all - large })

        Member.openNearestCar()
        tap(R.id.list)
        assertTrue(AppHost.settle { top() is DriveAltView && list().adapter?.itemCount == (all - large).size })
        tap(R.id.filter)
        assertTrue(AppHost.settle { top() is FilterView })
        tap(R.id.clearFilter)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogPositive).performClick()
        tap(R.id.close)
        assertTrue(AppHost.settle { top() is DriveAltView && list().adapter?.itemCount == all.size })
        // The map behind the list gets its markers back at its own pace.
        assertTrue(AppHost.settle { cars() == all })
    }

    /** The BMW i3's price per minute set to [amount] on the server, until the test ends. */
    private fun priceBmw(amount: Double) = synchronized(state) {
        val type = state.rentals.cars.single { it.id == 102L }.type
        val was = type["drivePerMinute"]
        type.addProperty("drivePerMinute", amount)
        undo += { type.add("drivePerMinute", was) }
    }

    /**
     * The car list has the cars near the member, nearest first, with their distance and (logged
     * in) their type's price rounded to the cent; a car tapped opens its details.
     */
    @Test
    fun carListIsNearestFirstAndOpensACar() {
        priceBmw(0.29)
        logIn(Member.home().get())
        Member.openNearestCar()
        tap(R.id.list)
        val nearestFirst = state.rentals.cars.filter { it.serviceId == 1 }
                .sortedBy { SphericalUtil.computeDistanceBetween(HostLocation.START, LatLng(it.lat, it.lng)) }
        assertTrue(AppHost.settle { top() is DriveAltView && list().adapter?.itemCount == nearestFirst.size && rows().size > 1 })
        val shown = rows().map { it.findViewById<TextView>(R.id.model).text.toString() to it.findViewById<TextView>(R.id.distance).text.toString() }
        assertEquals(nearestFirst.take(shown.size).map { it.make }, shown.map { it.first })
        assertTrue(shown.all { it.second.matches(Regex("[\\d.]+ (ft|mi)")) })
        val bmw = rows().first { it.findViewById<TextView>(R.id.model).text.toString() == "BMW" }
        assertEquals("29¢/min", bmw.findViewById<TextView>(R.id.fare).text.toString())

        rows()[1].findViewById<View>(R.id.car_button_info).performClick()
        assertTrue(AppHost.settle { top() is DriveView && text(R.id.carTextDetails) == nearestFirst[1].plate })
    }

    /**
     * A car's details, with its price per minute from the server rounded to the cent; holding
     * it makes the rental on the server and moves on to the held car. (Logged in, the map's ride
     * wait comes from the member's market too.)
     */
    @Test
    fun carDetailsAndHoldMakesTheRental() {
        priceBmw(0.29)
        logIn(Member.home().get())
        assertTrue(AppHost.settle { text(R.id.rideFooter).matches(Regex("\\d+ min away")) })
        Member.openNearestCar()
        assertTrue(AppHost.settle { text(R.id.carTextFare) == "29¢/min" })
        assertEquals("BMW", text(R.id.carAboutText))
        assertEquals("DTX-102", text(R.id.carTextDetails))
        assertEquals("64% charge | 93 mi", text(R.id.rangePercent))

        tap(R.id.carButtonHold)
        assertTrue(AppHost.settle { top() is CarParkedView })
        assertTrue(state.rentals.cars.single { it.id == 102L }.rentalId != null)
        letGo(102L)
    }

    /** Logged out, holding a car asks to log in first. */
    @Test
    fun holdingLoggedOutAsksToLogIn() {
        Member.home()
        Member.openNearestCar()
        tap(R.id.carButtonHold)
        assertTrue(AppHost.settle { top() is LoginView })
        assertEquals(null, state.rentals.cars.single { it.id == 102L }.rentalId)
    }

    /** A member without a licence is sent on to the driver's registration (its licence scan), and no car is held. */
    @Test
    fun holdingWithoutLicenceGoesToRegistration() {
        val licence = member.license
        member.license = null
        undo += { member.license = licence }
        logIn(Member.home().get())
        Member.openNearestCar()
        tap(R.id.carButtonHold)
        assertTrue(AppHost.settle { AppDirector.workflowExists(WorkflowKey.DRIVER_REGISTRATION) })
        assertEquals(null, state.rentals.cars.single { it.id == 102L }.rentalId)
    }

    /**
     * A member without a PIN makes one at hold time; a PIN of the wrong form can't be sent,
     * a good one reaches the server and the hold goes on.
     */
    @Test
    fun pinMadeAtHoldTimeReachesTheServer() {
        member.pin = null
        undo += { member.pin = Member.PIN }
        logIn(Member.home().get())
        Member.openNearestCar()
        tap(R.id.carButtonHold)
        assertTrue(AppHost.settle { top() is PinCreationView })
        val pin = Member.screen().findViewById<EditText>(R.id.pin)
        pin.setText("482")
        assertFalse(Member.screen().findViewById<View>(R.id.sendBtn).isEnabled)
        pin.setText("4826")
        assertTrue(Member.screen().findViewById<View>(R.id.sendBtn).isEnabled)
        tap(R.id.sendBtn)
        assertTrue(AppHost.settle { top() is CarParkedView })
        assertEquals("4826", member.pin)
        letGo(102L)
    }

    /** A newer membership agreement on the server is shown after login; accepting it reaches the server and the map goes on. */
    @Test
    fun newerAgreementIsShownAndAccepted() {
        member.tosVersion = 2
        undo += { member.tosVersion = 3 }
        val activity = Member.home().get()
        Member.openLogin(activity)
        Member.logIn()
        assertTrue(AppHost.settle { top() is MembershipAgreementView })
        Member.screen().findViewById<CompoundButton>(R.id.agreementCheck).isChecked = true
        tap(R.id.agreeBtn)
        assertTrue(AppHost.settle { top() is MapView })
        assertEquals(state.setting("termsOfServiceVersion").asInt, member.tosVersion)
    }

    /**
     * An expired card's banner opens the payment screen; the Stripe stand-in refuses the
     * card and the app tells so; once (this test has) Stripe paying, the card is stored on the
     * server and the banner goes.
     */
    @Test
    fun expiredCardIsReplacedFromItsBanner() {
        val cards = lapsed.cards.toList()
        undo += { lapsed.cards.retainAll(cards); HostStripe.refuse() }
        val activity = Member.home().get()
        logIn(activity, LAPSED)
        val expired = activity.getString(R.string.banner_update_card)
        assertTrue(AppHost.settle { expired in banners(activity) })
        banners(activity).getValue(expired).findViewById<View>(R.id.banner_action).performClick()
        assertTrue(AppHost.settle { top() is PaymentVerificationView })
        enterCard()
        val refused = activity.getString(R.string.registration_payment_error)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { refused in AppHost.texts(it.window!!.decorView) } == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogNegative).performClick()
        assertEquals(cards, lapsed.cards)

        HostStripe.pay()
        enterCard()
        assertTrue(AppHost.settle { top() is MapView && expired !in banners(activity) })
        assertEquals("4242", lapsed.card()!!.last4)
        assertTrue(lapsed.card()!!.valid())
    }

    /**
     * An expired licence's banner opens the licence screen; the Jumio stand-in's scan screen
     * takes the licence as typed, the new licence reaches the server and the banner goes.
     */
    @Test
    fun expiredLicenceIsRenewedFromItsBanner() {
        val licence = lapsed.license
        undo += { lapsed.license = licence }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Member.home().get()
        logIn(activity, LAPSED)
        val expired = activity.getString(R.string.banner_update_license)
        assertTrue(AppHost.settle { expired in banners(activity) })
        banners(activity).getValue(expired).findViewById<View>(R.id.banner_action).performClick()
        assertTrue(AppHost.settle { top() is LicenseLandingView })
        tap(R.id.allowChk)
        tap(R.id.sendBtn)

        val started = shadowOf(activity).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(NetverifyScanActivity::class.java, started.intent).setup().get()
        val form = scan.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val fields = (0 until form.childCount).map { form.getChildAt(it) }
        listOf("WDL2468024", "WA", "1985-09-30", "2032-09-30").zip(fields.filterIsInstance<EditText>()).forEach { (text, field) -> field.setText(text) }
        fields.last().performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertTrue(AppHost.settle { top() is MapView && expired !in banners(activity) })
        assertEquals("WDL2468024", lapsed.license!!.number)
        assertFalse(lapsed.license!!.expired())
    }

    /** The status page's incident shows the outage banner; its end, told on the broadcast channels, takes the banner away. */
    @Test
    fun outageBannerFollowsTheStatusPage() {
        state.hub.listening.clear()
        val activity = Member.home().get()
        val outage = activity.getString(R.string.general_service_outage)
        val incident = JsonParser.parseString(INCIDENT).asJsonObject
        synchronized(state) { state.seedArray("incidents").add(incident) }
        undo += { state.seedArray("incidents").remove(incident) }
        hearsBroadcasts()
        state.broadcast(JsonParser.parseString("""{"type": "OUTAGE"}"""))
        assertTrue(AppHost.settle { outage in banners(activity) })

        synchronized(state) { incident.addProperty("resolved_at", "2026-01-02T10:00:00.000Z") }
        state.broadcast(JsonParser.parseString("""{"type": "OUTAGE"}"""))
        assertTrue(AppHost.settle { outage !in banners(activity) })
    }

    /** The latest marketing banner shows once the member is in; the server's dismissal on the broadcast channels clears it. */
    @Test
    fun marketingBannerShowsAndIsDismissed() {
        state.marketingMessage = JsonParser.parseString("""{"type": "BANNER", "text": "Free rides all weekend", "action": "SHOW"}""")
        undo += { state.marketingMessage = null }
        state.hub.listening.clear()
        val activity = Member.home().get()
        logIn(activity)
        assertTrue(AppHost.settle { "Free rides all weekend" in banners(activity) })
        hearsBroadcasts()
        state.broadcast(JsonParser.parseString("""{"type": "BANNER", "action": "DISMISS"}"""))
        assertTrue(AppHost.settle { banners(activity).isEmpty() })
    }

    /** A marketing message that the server sends once shows as one banner, on whichever of the market's channels it comes. */
    @Test
    fun marketingMessageShowsOneBanner() {
        state.hub.listening.clear()
        val activity = Member.home().get()
        logIn(activity)
        hearsBroadcasts()
        state.broadcast(JsonParser.parseString("""{"type": "BANNER", "text": "Free rides all weekend", "action": "SHOW"}"""))
        assertTrue(AppHost.settle { "Free rides all weekend" in banners(activity) })
        AppHost.settle(2)
        val list = activity.findViewById<RecyclerView>(R.id.banner_list)
        assertEquals(1, (0 until list.childCount).count { list.getChildAt(it).findViewById<TextView>(R.id.banner_message).text == "Free rides all weekend" })
    }

    /**
     * Waits until the app polls the broadcast channels of the default market (Portland, the
     * outage watch) and of the device's (Seattle, the map's messages): a handshake for a channel
     * added drops what is published before it.
     */
    private fun hearsBroadcasts() = assertTrue(AppHost.settle {
        state.hub.listening.values.any { it.containsAll(setOf("BCSI1", "BCSI2", "BCSI5")) }
    })

    companion object {
        /** An unresolved incident on the status page, with a component in major outage. */
        private const val INCIDENT = """{"id": "inc-1", "name": "Cars don't unlock", "status": "investigating", "impact": "major",
            "created_at": "2026-01-02T09:00:00.000Z", "resolved_at": null, "incident_updates": [{"id": "upd-1",
            "body": "We are looking into it.", "status": "investigating", "created_at": "2026-01-02T09:00:00.000Z",
            "affected_components": [{"code": "unlock", "name": "Unlocking", "new_status": "major_outage", "old_status": "operational"}]}]}"""

        /** The seeded member whose card and licence have both expired. */
        private const val LAPSED = "lapsed@dorbetix.test"
    }
}
