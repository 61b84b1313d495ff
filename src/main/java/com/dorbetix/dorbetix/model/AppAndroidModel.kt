/*
 * Adapts Android platform services for the shared model layer by implementing AndroidModel on top
 * of an Activity and the application Context. It covers intents, preferences, permissions, camera
 * and temp files, bitmap thumbnails, connectivity, the on-screen banner list, ID-document
 * verification and referral tracking. init must be called before any method that touches the
 * activity, the file authority or the banner list, because those are set up only there. Banner
 * methods change adapter.bannerData by tag and then redraw. Photo capture runs through
 * makeTempFile, uriFromFile, startCamera and createThumb. The Branch methods read and write
 * referral state through the Branch singleton.
 */
package com.dorbetix.dorbetix.model

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.MapsInitializer
import com.jumio.core.enums.JumioDataCenter
import com.jumio.nv.NetverifySDK
import com.jumio.nv.data.document.NVDocumentType
import com.jumio.nv.data.document.NVDocumentVariant
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.BannerData
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.activities.HomeActivity
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.base.visible

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.SharingHelper
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.LinkProperties
import io.branch.referral.util.ShareSheetStyle
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import java.io.File

import kotlin.system.exitProcess

import org.json.JSONException
import org.json.JSONObject

/**
 * Most methods read the lateinit activity, so calling them before init throws
 * UninitializedPropertyAccessException; a few use the constructor context instead.
 */
class AppAndroidModel(private val context: Context) : AndroidModel {
    private lateinit var activity: Activity
    private val TAG = this::class.simpleName ?: "Anonymous"
    /**
     * Built in init as the package name plus ".files"; uriFromFile relies on it.
     */
    private lateinit var fileAuthority: String
    /**
     * Created with the model but bound to the RecyclerView only in init; its bannerData map is
     * keyed by the caller's tag.
     */
    private val adapter = BannerAdapter()

    /**
     * A BehaviorSubject gives each new subscriber the latest value it holds, then any later ones.
     */
    override fun resumeObserver(): BehaviorSubject<Boolean> = resumeObserver

    private val resumeObserver = BehaviorSubject.create<Boolean>()

    /**
     * Binds the banner RecyclerView found in this activity's layout to the shared adapter, so the
     * activity must contain R.id.banner_list.
     */
    fun init(activity: Activity) {
        this.activity = activity
        val bannerList = activity.findViewById<RecyclerView>(R.id.banner_list)
        bannerList.layoutManager = LinearLayoutManager(activity)
        bannerList.adapter = adapter
        fileAuthority = activity.packageName + ".files"
    }

    override fun call(number: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    override fun getString(resId: Int, vararg formatArgs: Any): String = context.getString(resId, *formatArgs)

    override fun getDefaultSharedPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getBooleanPref(key: String, default: Boolean): Boolean {
        return getDefaultSharedPreferences().getBoolean(key, default)
    }

    override fun putBooleanPref(key: String, value: Boolean) {
        getDefaultSharedPreferences().edit().putBoolean(key, value).apply()
    }

    override fun getPackageName(): String = activity.packageName

    override fun startActivity(intent: Intent) {
        activity.startActivity(intent)
    }

    /**
     * Inside with, both Intent(this, clazz) and startService use the application context. Only
     * Double extras are copied; any other value, including null, throws IllegalArgumentException
     * before the service is started.
     */
    override fun <T> startService(clazz: Class<T>, extras: Map<String, Any?>) {
        with (activity.applicationContext) {
            val intent = Intent(this, clazz)
            for ((key, value) in extras) {
                when (value) {
                    is Double -> intent.putExtra(key, value)
                    else -> throw IllegalArgumentException("Argument type not handled")
                }
            }
            startService(intent)
        }
    }

    override fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        activity.registerReceiver(receiver, filter)
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught and logged, so a repeated call does no harm.
     */
    override fun unregisterReceiver(receiver: BroadcastReceiver) {
        try {
            activity.unregisterReceiver(receiver)
        } catch (iae: IllegalArgumentException) {
            Log.w(TAG, "There was no receiver to unregister")
        }
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    override fun requestPermission(permissions: String): Single<Boolean> {
        // The cast throws ClassCastException if init was given an Activity other than
        // HomeActivity.
        return (activity as HomeActivity).requestPermission(permissions)
    }

    override fun checkSelfPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only a status that needs resolution and carries one opens the resolution UI, with request
     * code 0; all other statuses are ignored.
     */
    override fun resolveLocationStatus(status: Status) {
        if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED && status.hasResolution()) {
            status.startResolutionForResult(activity, 0)
        }
    }

    override fun getMapPadding() = activity.resources.getDimensionPixelSize(R.dimen.map_padding)

    /**
     * Posting to the UI thread lets callers on background threads show a toast.
     */
    override fun showToast(text: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    override fun openLink(link: String) {
        activity.openLink(link)
    }

    /**
     * Both checks must pass: fingerprint hardware is present and at least one fingerprint is
     * enrolled.
     */
    override fun isFingerprintAuthAvailable(): Boolean {
        val fingerprintManagerCompat = FingerprintManagerCompat.from(activity)
        return fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()
    }

    /**
     * Returns false without launching anything if the platform is unsupported, the vision check is
     * not OPERATIONAL, or the device is rooted. Returns true once the scan activity is started,
     * and its result comes back under NetverifySDK.REQUEST_CODE.
     */
    override fun startLicenseVerification(id: String): Boolean {
        if(!NetverifySDK.isSupportedPlatform(activity)) {
            return false
        }

        val faceDetectionStatus = NetverifySDK.isMobileVisionOperational(activity, 1000)
        if(faceDetectionStatus != NetverifySDK.GoogleVisionStatus.OPERATIONAL) {
            return false
        }

        // Detect rooted devices
        if(NetverifySDK.isRooted(activity)) {
            return false
        }

        // Configures the scan for a US plastic driver licence with verification and face match
        // required, tagged with the caller's id.
        val netverifySDK = NetverifySDK.create(activity, "YOUR_API_TOKEN", "YOUR_API_SECRET", JumioDataCenter.US)
        netverifySDK.setRequireVerification(true)
        netverifySDK.setPreselectedCountry("USA")
        netverifySDK.setPreselectedDocumentTypes(arrayListOf(NVDocumentType.DRIVER_LICENSE))
        netverifySDK.setPreselectedDocumentVariant(NVDocumentVariant.PLASTIC)
        netverifySDK.setRequireFaceMatch(true)
        netverifySDK.setCustomerId(id)
        activity.startActivityForResult(netverifySDK.intent, NetverifySDK.REQUEST_CODE)
        return true
    }

    /**
     * Uri.encode percent-encodes subject and body so spaces, & and ? do not break the query, e.g.
     * "Hi there" becomes "Hi%20there". The address is inserted as given.
     */
    override fun launchEmailClient(to: String, subject: String, body: String) {
        val uri = StringBuilder("mailto:$to?subject=")
            .append(Uri.encode(subject))
            .append("&body=")
            .append(Uri.encode(body))
            .toString()
        val emailIntent = Intent(Intent.ACTION_VIEW)
        emailIntent.data = Uri.parse(uri)
        startActivity(emailIntent)
    }

    /**
     * Makes the banner container visible. Reusing a tag replaces that tag's earlier data instead
     * of adding a second item.
     */
    override fun showBannerItem(tag: String, bannerData: BannerData) {
        activity.findViewById<View>(R.id.banner).visible()
        adapter.bannerData[tag] = bannerData
        adapter.notifyDataSetChanged()
    }

    /**
     * Removing an absent tag changes nothing but still redraws. The container stays visible even
     * when the map becomes empty.
     */
    override fun hideBannerItem(tag: String) {
        adapter.bannerData.remove(tag)
        adapter.notifyDataSetChanged()
    }

    override fun clearBannerItems() {
        adapter.bannerData.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Only hides the container and keeps bannerData, so showAllBannerItems brings back the same
     * items.
     */
    override fun hideAllBannerItems() {
        activity.findViewById<View>(R.id.banner).gone()
    }

    override fun showAllBannerItems() {
        activity.findViewById<View>(R.id.banner).visible()
    }

    /**
     * On API 26 and up this is a 250 ms one-shot at amplitude 64 on the 1–255 scale. Older
     * versions use the 250 ms call at default strength. Without a vibrator it does nothing.
     */
    override fun vibrate() {
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(250, 64))
        else if (vibrator.hasVibrator())
            vibrator.vibrate(250)
    }

    /**
     * With a null file the camera app returns only a small preview in the result. With a Uri, such
     * as one from uriFromFile, the full image is written there. The result arrives with request
     * code 2000, the same value as CAMERA_REQUEST_CODE.
     */
    override fun startCamera(file: Uri?): Boolean {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            file?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) }
        }
        // Checking for a handling activity first avoids ActivityNotFoundException and reports
        // false instead.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, 2000)
            return true
        } else {
            return false
        }
    }

    /**
     * mkdir creates only the last directory, under the app's external cache. createTempFile
     * inserts a random number between name and extension, so extension should include its dot,
     * e.g. ".jpg". A name shorter than three characters throws IllegalArgumentException.
     */
    override fun makeTempFile(name: String, extension: String): File {
        val storageDir = File(activity.externalCacheDir, "temp")
        if (!storageDir.exists()) {
            storageDir.mkdir()
        }
        return File.createTempFile(name, extension, storageDir)
    }

    override fun deleteFile(path: String): Boolean {
        return File (path).delete()
    }

    /**
     * getUriForFile throws IllegalArgumentException unless a FileProvider with this authority is
     * declared and its paths cover the file.
     */
    override fun uriFromFile(file: File): Uri = FileProvider.getUriForFile(activity, fileAuthority, file)

    override fun createThumb(path: String, width: Int, height: Int): Bitmap {
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true
        BitmapFactoryInstrumentation.decodeFile(path, options)

        val actualWidth = options.outWidth
        val actualHeight = options.outHeight

        // Integer ratios, and the smaller one becomes the sample size. For a 4000x3000 file with
        // width 200 and height 200, these are 3000/200=15 and 4000/200=20, so scale is 15. The
        // decoder then rounds down to a power of two, 8, and treats values below 1 as 1.
        val widthScale = actualHeight / height
        val heightScale = actualWidth / width
        val scale = Math.min(widthScale, heightScale)

        // Must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false
        options.inSampleSize = scale

        // A decoded bitmap ignores EXIF orientation, so it is read from the file. Rotations of 90,
        // 180 and 270 are applied; flips and undefined values come back as decoded.
        val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val bmp = BitmapFactoryInstrumentation.decodeFile(path, options)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bmp, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bmp, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bmp, 270f)
            else -> bmp
        }
    }

    /**
     * Returns a new filtered bitmap. For 90 and 270 degrees, width and height swap.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }

    /**
     * True only when the active network is Wi-Fi or mobile. No active network, or another type
     * such as Ethernet, gives false.
     */
    override fun isConnected(): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (manager is ConnectivityManager) {
            val info = manager.activeNetworkInfo
            if (info != null) {
                return info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_MOBILE
            }
        }
        return false
    }

    override fun initializeMap() {
        MapsInitializer.initialize(activity)
    }

    /**
     * The metadata keys equal REFERRER_NAME and REFERRER_ID. REFERRING_USER is the key that
     * getBranchReferrerId and sendRegistrationSuccessBranchEvent look up in the first referring
     * params.
     */
    override fun generateBranchReferralLink(name: String, id: String) {
        val referralLink = BranchUniversalObject()
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(ContentMetadata()
                        .addCustomMetadata("customer_name", name)
                        .addCustomMetadata("REFERRING_USER", id))

        val shareOptions = ShareSheetStyle(activity, "", getString(R.string.invite_try_dorbetix_text))
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK_MESSENGER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.GMAIL)
                .setAsFullWidthStyle(true)
                .setSharingTitle(getString(R.string.invite_share_sheet_title))
        // All listener callbacks are empty, so the chosen channel, the shared link and any
        // BranchError are not acted on.
        referralLink.showShareSheet(activity, LinkProperties(), shareOptions, object : Branch.BranchLinkShareListener {
            override fun onChannelSelected(channelName: String?) {}

            override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {}

            override fun onShareLinkDialogDismissed() {}

            override fun onShareLinkDialogLaunched() {}
        })
    }

    /**
     * Returns an empty string when this install has no REFERRING_USER in its first referring
     * params.
     */
    override fun getBranchReferrerId(): String {
        var referrerId = ""
        // Retrieve the id of the user who referred this user
        val branch = Branch.getInstance(activity)
        val params = branch.firstReferringParams
        if (params.has("REFERRING_USER")) {
            referrerId = params.getString("REFERRING_USER")
        }
        return referrerId
    }

    override fun setBranchAccountIdentity(customerId: String) {
        Branch.getInstance(activity).setIdentity(customerId)
    }

    /**
     * Both events fire only when this install came through a referral. refereeId is sent as
     * issue_to on the credit award.
     */
    @Throws(JSONException::class)
    override fun sendRegistrationSuccessBranchEvent(refereeId: String) {
        Log.d(TAG, "refereeID : $refereeId")
        val branch = Branch.getInstance(activity)
        if (branch.firstReferringParams.has("REFERRING_USER")) {
            branch.userCompletedAction("Registration Success")
            val metadata = JSONObject()
            metadata.put("issue_to", refereeId)
            branch.userCompletedAction("Award Credits", metadata)
        }
    }

    /**
     * Unlike the registration event, this has no referral check; it always records the drive and
     * awards credits to referrerId.
     */
    @Throws(JSONException::class)
    override fun sendDriveCompleteBranchEvent(referrerId: String) {
        val branch = Branch.getInstance(activity)
        branch.userCompletedAction("Drive Complete")
        // Award credits to the referrer
        val metadata = JSONObject()
        metadata.put("issue_to", referrerId)
        branch.userCompletedAction("Award Credits", metadata)
    }

    /**
     * The market URI opens the store listing. If no app can handle it, ActivityNotFoundException
     * is caught and logged, and the call returns normally.
     */
    override fun reviewApp() {
        val uri = Uri.parse("market://details?id=com.dorbetix.carsharing")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        try {
            activity.startActivityForResult(goToMarket, 3000)
        } catch (e: ActivityNotFoundException) {
            log(e, TAG, "Unable to launch app for intent: $uri")
        }
    }

    /**
     * Resolution is checked on the bare dial intent before the tel: data is set. If nothing can
     * dial, the method does nothing.
     */
    override fun launchDialer(phoneNumber: String) {
        Intent(Intent.ACTION_DIAL).also {
            if (it.resolveActivity(activity.packageManager) != null) {
                it.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                ).also { intent ->
                    intent.data = Uri.parse("tel:$phoneNumber")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The alarm must be set before the process is killed, or nothing would relaunch HomeActivity.
     * FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    override fun scheduleRestart() {
        val mStartActivity = Intent(context, HomeActivity::class.java)
        val mPendingIntentId = 5000
        val mPendingIntent = PendingIntent.getActivity(
            context, mPendingIntentId, mStartActivity,
            PendingIntent.FLAG_ONE_SHOT
        )
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Kotlin's indexed-set operator here calls AlarmManager.set with RTC, which does not wake
        // a sleeping device, 2000 ms from now.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 2000] = mPendingIntent
        // killProcess ends this process. exitProcess(2) is reached only if the kill has not yet
        // taken effect.
        Process.killProcess(Process.myPid())
        exitProcess(2)
    }
}

/**
 * These values match the string literals used by the Branch methods above.
 */
const val REFERRER_ID = "REFERRING_USER"
const val REFERRER_NAME = "customer_name"

const val DRIVE_COMPLETE = "Drive Complete"
const val REGISTRATION_SUCCESS = "Registration Success"
const val AWARD_CREDITS = "Award Credits"

/**
 * These values match numeric literals passed in this class: 2000 to the camera, 3000 to the store
 * launch, 5000 to the restart PendingIntent, and 1000 to the vision check.
 */
const val GOOGLE_VISION_REQUEST_CODE = 1000
const val CAMERA_REQUEST_CODE = 2000
const val RATE_APP_REQUEST_CODE = 3000
const val RESTART_REQUEST_CODE = 5000
