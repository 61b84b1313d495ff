/*
 * Drives the home screen's drawer through a login and a logout, checking that its texts before and
 * after the session match the same logged-out list and that logout leaves no session or cached
 * profile.
 */
package com.dorbetix.dorbetix

import android.view.View
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.profile.MyAccountView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.Member
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTest() {
    /**
     * The drawer's texts while logged out, in order; since assertEquals compares whole lists, a
     * text added or moved fails both checks.
     */
    private val loggedOut = listOf("Join", "Help", "About", "Legal", "Agreement", "3.1.32")

    /** The drawer offers log in while logged out and names the member after it; log out clears the member's data. */
    @Test
    fun drawerFollowsLogInAndLogOut() {
        val activity = Member.home().get()
        assertEquals(loggedOut, AppHost.texts(Member.drawer(activity)))

        Member.openLogin(activity)
        Member.logIn()
        // Waits for the login workflow to close before the drawer is read.
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.LOGIN) })
        val drawer = Member.drawer(activity)
        // Only the first two texts are compared, so the member's first name and "Account" must
        // lead the drawer.
        assertTrue(AppHost.settle { AppHost.texts(drawer).take(2) == listOf(Member.FIRST_NAME, "Account") })

        drawer.findViewById<View>(R.id.myAccount).performClick()
        assertTrue(AppHost.settle { AppHost.controllers(AppDirector.contentRouter).last() is MyAccountView })
        Member.screen().findViewById<View>(R.id.signout).performClick()
        // The profile workflow closing marks the sign-out as done; the checks below rely on this
        // wait.
        assertTrue(AppHost.settle { !AppDirector.workflowExists(WorkflowKey.PROFILE_MANAGEMENT) })
        assertFalse(AppDirector.provider.authModel().isLoggedIn())
        assertNull(AppDirector.provider.customerModel().getCachedCustomerProfile())
        assertEquals(loggedOut, AppHost.texts(Member.drawer(activity)))
    }
}
