/*
 * Gathers the Android platform services the app uses behind one interface. These cover toasts,
 * connectivity and fingerprint checks, banners, preferences, permissions, intents for dialer,
 * email and links, files and thumbnails, referral tracking events, map setup and license
 * verification. Most calls are fire-and-forget, while permission requests and resume state are
 * exposed as RxJava streams.
 */
package com.dorbetix.model

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.StringRes
import com.google.android.gms.common.api.Status
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import org.json.JSONException

interface AndroidModel {

    fun showToast(text: String)

    fun isConnected(): Boolean

    fun isFingerprintAuthAvailable(): Boolean

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so late subscribers still
     * see the current resume state at once.
     */
    fun resumeObserver(): BehaviorSubject<Boolean>

    fun resolveLocationStatus(status: Status)

    fun hideBannerItem(tag: String)

    fun clearBannerItems()

    fun showBannerItem(tag: String, bannerData: BannerData)

    fun hideAllBannerItems()

    fun showAllBannerItems()

    fun getMapPadding(): Int

    fun getDefaultSharedPreferences(): SharedPreferences

    fun getPackageName(): String

    /**
     * Extras default to an empty map, so callers can start a service with only its class.
     */
    fun <T> startService(clazz: Class<T>, extras: Map<String, Any?> = emptyMap())

    fun checkSelfPermission(permission: String): Boolean

    fun scheduleRestart()

    /**
     * The file defaults to null, and the Boolean result reports whether the camera was started.
     */
    fun startCamera(file: Uri? = null): Boolean

    /**
     * formatArgs is a vararg, so format arguments are passed inline rather than as an array.
     */
    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String

    fun startActivity(intent: Intent)

    fun launchDialer(phoneNumber: String)

    fun uriFromFile(file: File): Uri

    /**
     * The subject and body default to empty strings, so only the recipient is required.
     */
    fun launchEmailClient(to: String, subject: String = "", body: String = "")

    fun unregisterReceiver(receiver: BroadcastReceiver)

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter)

    fun deleteFile(path: String): Boolean

    fun reviewApp()

    fun shouldShowRequestPermissionRationale(permission: String): Boolean

    /**
     * The Single emits exactly one Boolean result or one error.
     */
    fun requestPermission(permissions: String): Single<Boolean>

    fun vibrate()

    fun openLink(link: String)

    fun makeTempFile(name: String, extension: String): File

    fun createThumb(path: String, width: Int, height: Int): Bitmap

    fun putBooleanPref(key: String, value: Boolean)

    fun getBooleanPref(key: String, defValue: Boolean): Boolean

    fun generateBranchReferralLink(name: String, id: String)

    fun setBranchAccountIdentity(customerId: String)

    fun getBranchReferrerId(): String

    @Throws(JSONException::class)
    fun sendRegistrationSuccessBranchEvent(refereeId: String)

    @Throws(JSONException::class)
    fun sendDriveCompleteBranchEvent(referrerId: String)

    fun initializeMap()

    fun startLicenseVerification(id: String): Boolean

    fun call(number: String)
}
