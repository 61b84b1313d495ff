/*
 * Hosts the screen whose drawer and containers become the routers AppDirector drives. onCreate
 * either restores the director from the bundle saved under STATE_DIRECTOR or starts a fresh flow,
 * and onSaveInstanceState writes that bundle back. Global events from the director open or close
 * the drawer or hide the intro overlay. Lifecycle callbacks pass deep links, warm starts and
 * resumes to the director or model. Back presses and activity results go to the content router.
 * Runtime permission requests are tracked by request code, so each answer completes its own
 * Single.
 */
package com.dorbetix.dorbetix.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.app.AppDirector
import com.dorbetix.dorbetix.app.BaseActivity
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.workflows.AppWarmStarted
import com.dorbetix.dorbetix.workflows.CloseDrawer
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.HideIntro
import com.dorbetix.dorbetix.workflows.IntroHidden
import com.dorbetix.dorbetix.workflows.ShowNavigation
import io.branch.referral.Branch
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject

/**
 * The launcher. Hosts the content router (every workflow but NAVIGATION) and, in the drawer, the
 * navigation router; the workflows drive both through AppDirector.
 */
class HomeActivity : BaseActivity() {

    /**
     * Holds the global-event subscription. Clearing it in onDestroy stops the director's events
     * from reaching a destroyed activity.
     */
    private val disposables = CompositeDisposable()
    /**
     * Pending permission requests, keyed by request code. An entry is removed when its result
     * arrives, so each subject gets at most one answer.
     */
    private val permissionRequests = mutableMapOf<Int, SingleSubject<Boolean>>()
    /**
     * Post-incremented for each request, so overlapping requests get distinct codes: 100, 101, and
     * so on.
     */
    private var nextPermissionRequest = PERMISSION_REQUEST_BASE
    private lateinit var drawer: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        drawer = findViewById(R.id.drawer)
        getApp().androidModel.init(this)

        // The coordinators come back before the routers, whose restored views reattach to them.
        val directorState = savedInstanceState?.getBundle(STATE_DIRECTOR)
        directorState?.let {
            AppDirector.onRestoreState(it)
            findViewById<View>(R.id.intro_overlay).gone()
        }
        setRouter(findViewById(R.id.content_container), savedInstanceState)
        setNavigationRouter(findViewById(R.id.navigation_container), savedInstanceState)
        AppDirector.contentRouter = router
        AppDirector.setNavigationRouter(navigationRouter)
        // Only a start without saved director state begins a new flow. A restored director keeps
        // its place.
        if (directorState == null) {
            AppDirector.startNew()
        }

        // observeOn moves delivery to the main thread, because onGlobalEvent changes views.
        disposables.add(AppDirector.globalEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onGlobalEvent(it) })
    }

    private fun onGlobalEvent(event: GlobalEvent) {
        when (event) {
            is ShowNavigation -> drawer.openDrawer(GravityCompat.START)
            is CloseDrawer -> drawer.closeDrawer(GravityCompat.START)
            is HideIntro -> {
                findViewById<View>(R.id.intro_overlay).gone()
                // Sent only after the overlay is gone, so listeners learn that the intro has left
                // the screen.
                AppDirector.sendGlobalEvent(IntroHidden)
            }
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // Deep links arrive as Branch's referring params; other sessions carry no deeplink_type.
        Branch.getInstance().initSession(Branch.BranchReferralInitListener { referringParams, error ->
            if (error == null && referringParams?.has("deeplink_type") == true) {
                AppDirector.handleDeeplink(referringParams)
            }
        }, intent?.data, this)
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs only when the activity comes back from stopped, not on first creation, so
        // this marks a warm start.
        AppDirector.sendGlobalEvent(AppWarmStarted)
    }

    override fun onResume() {
        super.onResume()
        getApp().androidModel.resumeObserver().onNext(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nesting the director's state in its own bundle lets onCreate detect a restore by that
        // bundle's presence.
        outState.putBundle(STATE_DIRECTOR, Bundle().apply { AppDirector.onSaveState(this) })
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The content router gets back first. The default back handling runs only when the router
        // does not consume it.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        router.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Emits true at once when the permission is already held; otherwise asks for it and emits
     * whether it was granted.
     */
    fun requestPermission(permission: String): Single<Boolean> {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Single.just(true)
        }
        val requestCode = nextPermissionRequest++
        val result = SingleSubject.create<Boolean>()
        permissionRequests[requestCode] = result
        // The subject is returned right away. It emits once onRequestPermissionsResult receives
        // this request code.
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults counts as denied. A code that is not in the map makes remove
        // return null, so the call is skipped.
        permissionRequests.remove(requestCode)?.onSuccess(
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}

/**
 * Key for the director's state bundle, written in onSaveInstanceState and read in onCreate.
 */
private const val STATE_DIRECTOR = "@director"
private const val PERMISSION_REQUEST_BASE = 100
