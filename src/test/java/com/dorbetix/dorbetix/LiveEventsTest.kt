package com.dorbetix.dorbetix

import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.Rental
import com.dorbetix.model.business.Reserved
import com.dorbetix.model.services.dorbetix.channels.CustomerChannelMessage
import com.dorbetix.model.services.dorbetix.channels.ReservationCreated
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiveEventsTest : AppTest() {
    /**
     * A car held and let go through the app's models changes the server's state, and the
     * messages that the server publishes come back through the app's PubNub client: the hold on
     * the member's channel and on the rental's, then the cancellation and the lock after it, whose
     * messages alone move the rental feed to Cancelled.
     */
    @Test
    fun heldCarComesBackOnTheChannels() {
        val provider = AppDirector.provider
        assertTrue(await(provider.authModel().login("member@dorbetix.test", "Passw0rd!", false)))
        assertEquals("1001", await(provider.customerModel().getCustomerProfile()).customerId)
        val customerEvents = mutableListOf<CustomerChannelMessage>()
        val connected = connections()
        provider.customerModel().observeCustomerEvents().subscribe { customerEvents += it }
        assertTrue(AppHost.settle { connections() > connected })
        provider.driveModel().updateMapCenter(LatLng(47.6205, -122.3493))
        val car = await(provider.driveModel().fetchCars()).first()
        await(provider.rentalModel().createRental(car).toSingleDefault(true))
        assertTrue(AppHost.settle { customerEvents.any { it is ReservationCreated } })

        val states = mutableListOf<Rental>()
        provider.rentalModel().getRental().subscribe { states += it }
        // Reserved twice: as fetched on subscribing, and again on the hold's message on the rental channel.
        assertTrue(AppHost.settle { states.count { it is Reserved } == 2 })
        await(provider.rentalModel().cancelRental().toSingleDefault(true))
        assertTrue(AppHost.settle { states.last() is Cancelled })
    }

    /** Subscribes, then turns the main looper until the value comes. */
    private fun <T> await(single: Single<T>): T {
        val result = mutableListOf<T>()
        single.subscribe({ result += it }, { throw AssertionError(it) })
        assertTrue(AppHost.settle { result.isNotEmpty() })
        return result[0]
    }

    /** How often the app's PubNub client has told of a subscribe that the server answered. */
    private fun connections() = ShadowLog.getLogsForTag("PubNub").count { "PNConnectedCategory" in it.msg }
}
