package com.dorbetix.dorbetix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.services.ProximityService
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.ondemand.CancellationReasonView
import com.dorbetix.dorbetix.ui.ondemand.CarParkedView
import com.dorbetix.dorbetix.ui.ondemand.EnterPinView
import com.dorbetix.dorbetix.ui.ondemand.LookForDamageView
import com.dorbetix.dorbetix.ui.ondemand.ReportDamageView
import com.dorbetix.dorbetix.ui.ondemand.TripDurationView
import com.dorbetix.dorbetix.ui.ondemand.TripSummaryView
import com.dorbetix.dorbetix.ui.ondemand.TypeOfDamageView
import com.dorbetix.dorbetix.ui.profile.ReceiptView
import com.dorbetix.dorbetix.ui.shared.RouteView
import com.dorbetix.dorbetix.ui.vehicle.RateVehicleView
import com.dorbetix.dorbetix.workflows.ondemand.CheckResultsView
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostLocation
import com.dorbetix.host.HostMaps
import com.dorbetix.host.Member
import com.dorbetix.host.Member.swipe
import com.dorbetix.stubs.server.Credit
import com.dorbetix.stubs.server.State
import com.dorbetix.stubs.server.money
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The car-sharing trip: the member holds the nearest car from the map, then goes on. */
@RunWith(RobolectricTestRunner::class)
class TripTest : AppTest() {
    private val state get() = AppHost.server.state

    private val car get() = state.rentals.cars.single { it.id == 102L }

    private val parkedAt = mutableListOf<Double>()

    private val rentalsBefore = mutableSetOf<String>()

    private val member get() = state.customers.getValue("1001")

    /** A promo credit that a test gives the member. */
    private val credit = Credit(null, 5.0, 5.0, System.currentTimeMillis() + State.DAY, null, "promo")

    /** The member's rental on the server. */
    private fun rental() = synchronized(state) { state.rentals.rentals.values.last { it.customerId == "1001" } }

    @Before
    fun rememberServer() = synchronized(state) {
        parkedAt += listOf(car.lat, car.lng)
        rentalsBefore += state.rentals.rentals.keys
    }

    /** The trip's rentals leave the server and the car goes back to its place, for the next test. */
    @After
    fun restoreServer() = synchronized(state) {
        state.rentals.rentals.keys.retainAll(rentalsBefore)
        car.rentalId = null
        car.doorsLocked = true
        car.signals = 0
        member.credits -= credit
        car.lat = parkedAt[0]
        car.lng = parkedAt[1]
    }

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun tap(id: Int) = Member.screen().findViewById<View>(id).performClick()

    private fun text(id: Int) = Member.screen().findViewById<TextView>(id).text.toString()

    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /** Logs in, holds the nearest car from the map and walks to it. */
    private fun hold() {
        Member.home()
        val activity = top().activity as HomeActivity
        Member.openLogin(activity)
        Member.logIn()
        assertTrue(AppHost.settle { top() is MapView && AppDirector.provider.authModel().isLoggedIn() })
        Member.openNearestCar()
        tap(R.id.carButtonHold)
        assertTrue(AppHost.settle { top() is CarParkedView })
        HostLocation.place(LatLng(car.lat, car.lng))
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.unlockBtn).isEnabled })
    }

    /** Unlocks the held car, finds no damage, and waits for the car to ask for the PIN. */
    private fun unlock() {
        swipe(R.id.unlockBtn, true)
        assertTrue(AppHost.settle { top() is LookForDamageView })
        tap(R.id.looksGoodBtn)
        assertTrue(AppHost.settle(20) { top() is EnterPinView })
    }

    private fun typePin(pin: String) = Member.screen().findViewById<EditText>(R.id.pin).setText(pin)

    /** From the held car to the trip: unlock, PIN, start. */
    private fun drive() {
        unlock()
        typePin(Member.PIN)
        assertTrue(AppHost.settle(20) { top() is TripDurationView })
    }

    /** The trip's stopwatch as shown, e.g. 01:25. */
    private fun stopwatch() = AppHost.texts(Member.screen().findViewById(R.id.stopWatch)).joinToString("")

    /** Swipes to end the trip and confirms. */
    private fun endTrip() {
        swipe(R.id.lock, true)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        dialogButton(R.id.dialogNegative)
    }

    /**
     * The hold's time left counts down, the honk reaches the car and comes back, and the way
     * to the car is drawn; five honks reach the car, and the sixth is refused and the member told so.
     */
    @Test
    fun heldCarCountsDownHonksAndShowsTheWay() {
        hold()
        assertTrue(text(R.id.timerTxt).matches(Regex("1[45]:\\d\\d")))
        assertTrue(HostMaps.lines().isNotEmpty())
        tap(R.id.signalBtn)
        assertTrue(AppHost.settle { car.signals == 1 && !Member.screen().findViewById<View>(R.id.signalBtn).isEnabled })
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.signalBtn).isEnabled })
        for (signals in 2..5) {
            tap(R.id.signalBtn)
            assertTrue(AppHost.settle { car.signals == signals && Member.screen().findViewById<View>(R.id.signalBtn).isEnabled })
        }
        // The app tries the refused signal again, 3 s apart, before it tells the member.
        tap(R.id.signalBtn)
        assertTrue(AppHost.settle(20) { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("You have exhausted") })
        assertEquals(5, car.signals)
    }

    /** Cancel before unlock: the hold is cancelled, its reason reaches the server, and the map comes back. */
    @Test
    fun cancelledHoldSendsItsReasonAndTheMapComesBack() {
        hold()
        tap(R.id.cancelBtn)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        dialogButton(R.id.dialogPositive)
        // The dialog tells the hold is cancelled; the member closes it.
        val cancelled = top().activity!!.getString(R.string.reservation_cancellation_success)
        assertTrue(AppHost.settle { cancelled in AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView) })
        ShadowDialog.getLatestDialog().cancel()
        assertTrue(AppHost.settle { top() is CancellationReasonView })
        assertEquals("CANCELLED", rental().status)
        val reasons = Member.screen().findViewById<RecyclerView>(R.id.reasonList)
        assertTrue(AppHost.settle { reasons.childCount > 1 })
        reasons.getChildAt(1).findViewById<View>(R.id.check).performClick()
        tap(R.id.subtmitBtn)
        assertTrue(AppHost.settle { top() is MapView && rental().cancellationReasons == listOf("car_dirty") })
        assertEquals(null, car.rentalId)
    }

    /**
     * Damage found at the car is reported with its place, its type and a photo that the
     * camera takes through the app's FileProvider; the photo goes to the server's upload URL, and
     * the member keeps the car, which unlocks.
     */
    @Test
    fun damageIsReportedWithAPhoto() {
        hold()
        val activity = top().activity!!
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "host.camera"; name = "Camera" }
        })
        swipe(R.id.unlockBtn, true)
        assertTrue(AppHost.settle { top() is LookForDamageView })
        tap(R.id.reportIssuesBtn)
        assertTrue(AppHost.settle { top() is ReportDamageView })
        tap(R.id.quadrantRightFront)
        tap(R.id.damageTypeTitle)
        assertTrue(AppHost.settle { top() is TypeOfDamageView })
        val types = Member.screen().findViewById<RecyclerView>(R.id.damageTypeList)
        assertTrue(AppHost.settle { types.adapter!!.itemCount > 1 })
        assertTrue(AppHost.settle { types.childCount > 1 })
        types.getChildAt(1).findViewById<View>(R.id.damageType).performClick()
        tap(R.id.doneBtn)
        assertTrue(AppHost.settle { top() is ReportDamageView && text(R.id.damageTypeTitle) == "DENT" })

        tap(R.id.addPhotosTitle)
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertTrue(AppHost.settle { Member.screen().findViewById<RecyclerView>(R.id.pictureCarousel).adapter!!.itemCount == 1 })
        tap(R.id.keepCarBtn)

        assertTrue(AppHost.settle(30) { top() is EnterPinView })
        val report = synchronized(state) { state.rentals.damages.values.last() }
        assertEquals(listOf("Dent"), report["damageTypes"].asJsonArray.map { it.asString })
        assertEquals(listOf("Right Front"), report["damageLocations"].asJsonArray.map { it.asString })
        assertEquals(1, report["images"].asJsonArray.size())
        assertEquals(false, car.doorsLocked)
    }

    /** The doors unlock, the car asks for the PIN, the PIN starts it and the trip begins. */
    @Test
    fun unlockedCarStartsWithThePin() {
        hold()
        unlock()
        assertEquals(false, car.doorsLocked)
        typePin(Member.PIN)
        assertTrue(AppHost.settle(20) { top() is TripDurationView })
        assertEquals("BOOKED_DRIVE", rental().status)
    }

    /** Wrong PIN: the server refuses it, the member is told the tries left, and the last try blocks the car. */
    @Test
    fun wrongPinIsRefusedUntilTheCarIsBlocked() {
        hold()
        unlock()
        val error = Member.screen().findViewById<TextView>(R.id.errorTxt)
        typePin("9999")
        assertTrue(AppHost.settle { error.text.toString() == top().activity!!.getString(R.string.enter_pin_wrong_pin_1) })
        typePin("9998")
        assertTrue(AppHost.settle { error.text.toString() == top().activity!!.getString(R.string.enter_pin_wrong_pin_2) })
        typePin("9997")
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(rental().pinBlockedUntil > 0)
        assertEquals("RESERVED", rental().status)
    }

    /**
     * The trip's time runs; parking locks the car mid-trip, the parked car takes a
     * destination, and unlocking goes on with the trip.
     */
    @Test
    fun tripTimesParksAndUnlocksAgain() {
        hold()
        drive()
        assertTrue(AppHost.settle { stopwatch().matches(Regex("\\d\\d:\\d\\d")) })
        val started = stopwatch()
        assertTrue(AppHost.settle { stopwatch() > started })
        swipe(R.id.lock, false)
        assertTrue(AppHost.settle(20) { top() is CarParkedView && rental().status == "BOOKED_PARKED" })
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.unlockBtn).isShown })
        assertTrue(car.doorsLocked)
        // The parked car's panel takes a destination: searched for on the route screen and picked.
        tap(R.id.enterDestination)
        assertTrue(AppHost.settle { top() is RouteView })
        Member.screen().findViewById<EditText>(R.id.destinationText).setText("Space Needle")
        val places = Member.screen().findViewById<RecyclerView>(R.id.placesList)
        assertTrue(AppHost.settle { places.childCount > 0 && "Space Needle" in AppHost.texts(places.getChildAt(0)) })
        places.getChildAt(0).performClick()
        assertTrue(AppHost.settle { top() is CarParkedView && text(R.id.enterDestination) == "Space Needle" })
        swipe(R.id.unlockBtn, true)
        assertTrue(AppHost.settle(20) { top() is TripDurationView && rental().status == "BOOKED_DRIVE" })
    }

    /**
     * A failed end check: ended outside the home area, the car stays booked and the check is
     * shown; after its "No" the trip goes on, and ended again the end reaches the server (which
     * takes the car's new place) and the check comes again; its "end here" parks the car where it
     * stands, back in the area, and the trip then ends from the parked car, locked.
     */
    @Test
    fun tripEndsOnlyInTheHomeArea() {
        hold()
        drive()
        HostLocation.place(LatLng(47.70, -122.35))
        AppHost.settle(4)
        endTrip()
        val outside = RuntimeEnvironment.getApplication().getString(R.string.check_result_parking_zone)
        assertTrue(AppHost.settle(20) { top() is CheckResultsView && text(R.id.instructionsTxt) == outside })
        assertEquals("BOOKED_DRIVE", rental().status)
        tap(R.id.acceptBtn)
        assertTrue(AppHost.settle { top() is TripDurationView })
        HostLocation.place(LatLng(47.71, -122.35))
        AppHost.settle(4)
        endTrip()
        assertTrue(AppHost.settle(20) { car.lat == 47.71 && top() is CheckResultsView && text(R.id.instructionsTxt) == outside })

        HostLocation.place(LatLng(parkedAt[0], parkedAt[1]))
        AppHost.settle(4)
        tap(R.id.retryBtn)
        assertTrue(AppHost.settle(20) { top() is CarParkedView && rental().status == "BOOKED_PARKED" })
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.cancelBtn).isShown })
        tap(R.id.cancelBtn)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        dialogButton(R.id.dialogNegative)
        assertTrue(AppHost.settle(30) { top() is RateVehicleView })
        assertEquals("ENDED", rental().status)
        assertTrue(car.doorsLocked)
    }

    /**
     * The vehicle rated, the review prompt answered, the summary's total and the receipt are
     * the server's; the member's promo credit pays the trip and lowers the total to what was charged.
     */
    @Test
    fun endedTripIsRatedAndSummed() {
        synchronized(state) { member.credits += credit }
        hold()
        drive()
        endTrip()
        assertTrue(AppHost.settle(30) { top() is RateVehicleView })
        tap(R.id.vehicle4)
        tap(R.id.service4)
        assertTrue(AppHost.settle { Member.screen().findViewById<View>(R.id.next).isEnabled })
        tap(R.id.next)
        assertTrue(AppHost.settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(5, rental().rating!!["serviceScore"].asInt)
        dialogButton(R.id.dialogNegative)
        // The summary shows the total of the receipt once it comes from the server.
        val total = money((rental().payment!!["total_to_charge"] as Map<*, *>)["amount"] as Double)
        assertEquals("$0.00", total)
        assertTrue(AppHost.settle { top() is TripSummaryView && text(R.id.totalAmount) == total })
        tap(R.id.details)
        assertTrue(AppHost.settle { top() is ReceiptView })
    }

    /**
     * Unlocked and left, the car's reminder follows the device: away from the car it tells the
     * member, near it it takes the notice back, away again it tells again; a reminder the system
     * ends follows no more, and a running one stops once the car is started.
     */
    @Test
    fun proximityReminderFollowsTheMemberUntilTheCarStarts() {
        hold()
        unlock()
        val app = RuntimeEnvironment.getApplication()
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ProximityService::class.java.name }
        val ended = Robolectric.buildService(ProximityService::class.java, intent).create().startCommand(0, 1)
        val notices = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        val away = LatLng(car.lat + 0.01, car.lng)
        val near = LatLng(car.lat, car.lng)
        HostLocation.place(away)
        assertTrue(AppHost.settle { notices.allNotifications.any { shadowOf(it).contentTitle == app.getString(R.string.unlock_service_title) } })
        HostLocation.place(near)
        assertTrue(AppHost.settle { notices.allNotifications.isEmpty() })
        HostLocation.place(away)
        assertTrue(AppHost.settle { notices.allNotifications.isNotEmpty() })
        HostLocation.place(near)
        assertTrue(AppHost.settle { notices.allNotifications.isEmpty() })
        ended.destroy()
        HostLocation.place(away)
        assertFalse(AppHost.settle(5) { notices.allNotifications.isNotEmpty() })

        val service = Robolectric.buildService(ProximityService::class.java, intent).create().startCommand(0, 2).get()
        typePin(Member.PIN)
        assertTrue(AppHost.settle(20) { shadowOf(service).isStoppedBySelf })
    }
}
