package com.dorbetix.dorbetix

import android.view.View
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.navigation.NavigationView
import com.dorbetix.host.AppHost
import com.dorbetix.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /** J1: the app starts from the manifest, the intro hides, the map and the drawer are in place. */
    @Test
    fun startsOnTheMapWithTheDrawer() {
        val activity = AppHost.launch().get()
        assertTrue(AppHost.settle { activity.findViewById<View>(R.id.intro_overlay).visibility == View.GONE })
        assertTrue(AppHost.controllers(AppDirector.contentRouter).any { it is MapView })
        assertEquals(NavigationView::class, AppHost.controllers(activity.navigationRouter).last()::class)
    }
}
