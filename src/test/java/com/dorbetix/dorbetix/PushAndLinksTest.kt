package com.dorbetix.dorbetix

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import androidx.core.app.NotificationCompat
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.app.CHANNEL_ID
import com.dorbetix.dorbetix.app.FCMService
import com.dorbetix.dorbetix.ui.login.LoginView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.registration.PromoCodeView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.Member
import com.google.firebase.messaging.RemoteMessage
import io.branch.referral.Branch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndLinksTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun top() = AppHost.controllers(AppDirector.contentRouter).last()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The member has been through the first run (and logged in, when [loggedIn]) and left the app;
     * now [link] is opened as the system opens it: in the activity that the manifest gives it,
     * started with the link.
     */
    private fun open(link: String, loggedIn: Boolean = false) {
        val home = Member.home()
        if (loggedIn) {
            Member.openLogin(home.get())
            Member.logIn()
            assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        }
        home.pause().stop().destroy()
        AppHost.reset()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        assertTrue(AppHost.settle { Branch.getInstance().latestReferringParams.has("deeplink_type") })
    }

    /**
     * Hands [data] to the app's messaging service as Firebase does: the service that the manifest
     * names for messaging events gets a RemoteMessage made from the message's extras.
     */
    private fun deliver(data: Map<String, String>) {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(FCMService::class.java.name, app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name)
        val extras = Bundle().apply {
            putString("google.message_id", "0:${System.nanoTime()}")
            putString("from", "100000000000")
            data.forEach { (key, value) -> putString(key, value) }
        }
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage(extras))
    }

    /** The push token reaches the server; a message shows the notification, and its tap opens the app afresh. */
    @Test
    fun pushTokenAndNotification() {
        val activity = Member.home().get()
        Member.openLogin(activity)
        Member.logIn()
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        val profile = AppDirector.provider.customerProfile()
        assertTrue(AppHost.settle { AppHost.server.state.hub.pushChannels(profile.fcmToken).isNotEmpty() })

        deliver(mapOf("title" to "Your car is ready", "body" to "It waits at Pike Place"))
        val notification = notifications().single()
        assertEquals(CHANNEL_ID, notification.channelId)
        assertEquals("Your car is ready", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("It waits at Pike Place", notification.extras.getString(NotificationCompat.EXTRA_TEXT))

        notification.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    /** A push message that comes while nobody is logged in shows nothing. */
    @Test
    fun noNotificationWhileLoggedOut() {
        Member.home()
        deliver(mapOf("title" to "Your car is ready", "body" to "It waits at Pike Place"))
        assertTrue(notifications().isEmpty())
    }

    /** A link opened while logged out waits for the login, then opens the promos screen with its code. */
    @Test
    fun linkOpensTheScreenItNames() {
        open("https://dorbetix.app.link/?deeplink_type=deeplink.promo&promo=SPRING")
        assertTrue(AppHost.settle { top() is LoginView })
        Member.logIn()
        // The updated membership agreement may come up beside it.
        assertTrue(AppHost.settle { AppHost.controllers(AppDirector.contentRouter).any { it is PromoCodeView } })
        val promos = AppHost.controllers(AppDirector.contentRouter).filterIsInstance<PromoCodeView>().single().view!!
        assertTrue(AppHost.settle { promos.findViewById<EditText>(R.id.promoInput).text.toString() == "SPRING" })
    }

    /** A deep link while logged in: the promo link opens the promos screen with its code in the field. */
    @Test
    fun promoLinkWhileLoggedIn() {
        open("https://dorbetix.app.link/?deeplink_type=deeplink.promo&promo=SPRING", loggedIn = true)
        assertTrue(AppHost.settle { AppHost.controllers(AppDirector.contentRouter).any { it is PromoCodeView } })
        val promos = AppHost.controllers(AppDirector.contentRouter).filterIsInstance<PromoCodeView>().single().view!!
        assertTrue(AppHost.settle { promos.findViewById<EditText>(R.id.promoInput).text.toString() == "SPRING" })
    }

    /** A deep link that names nothing known leaves the map as it is. */
    @Test
    fun unknownLinkLeavesTheMap() {
        open("dorbetix://open?deeplink_type=deeplink.unknown")
        assertEquals(listOf(MapView::class.java), AppHost.controllers(AppDirector.contentRouter).map { it::class.java })
        assertFalse(AppDirector.workflowExists(WorkflowKey.LOGIN))
    }
}
