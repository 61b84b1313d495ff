package com.dorbetix.dorbetix

import android.view.View
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.navigation.NavigationView
import com.dorbetix.dorbetix.workflows.main.newmap.DriveCar
import com.dorbetix.dorbetix.workflows.main.newmap.RideDriver
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import com.dorbetix.host.HostMaps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * The app starts from the manifest, the intro hides, the map and the drawer are in place;
     * once the user closes the first-run onboarding, the map shows the market's cars and drivers.
     */
    @Test
    fun startsOnTheMapWithTheDrawer() {
        val activity = AppHost.launch().get()
        assertTrue(AppHost.settle { activity.findViewById<View>(R.id.intro_overlay).visibility == View.GONE })
        assertTrue(AppHost.controllers(AppDirector.contentRouter).any { it is MapView })
        assertEquals(NavigationView::class, AppHost.controllers(activity.navigationRouter).last()::class)
        assertTrue(AppHost.settle { AppHost.controllers(AppDirector.contentRouter).last() is OnboardingView })
        activity.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(AppHost.settle { cars() == setOf(101L, 102L, 103L, 104L, 105L) && drivers() == 3 })
    }

    /** The seeded Seattle cars on the map, by id, and the ride drivers around the device. */
    private fun cars() = HostMaps.markers().mapNotNull { (it.tag as? DriveCar)?.car?.id }.toSet()

    private fun drivers() = HostMaps.markers().count { it.tag is RideDriver }
}
