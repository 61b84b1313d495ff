/*
 * Gives the network clients their base URL, user agent, device id and analytics fields. It also
 * caches the device's last known location for requests. setLocation keeps the numeric and string
 * coordinates in step. setLocation may also fire one pending callback registered through
 * callbackOnNextActualLocation. analyticsBaseMap merges fixed device fields with the current
 * customer id and coordinates.
 */
package com.dorbetix.dorbetix.app

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings
import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.business.STORED_LOCATION_PROVIDER
import com.dorbetix.model.services.dorbetix.clients.RNHeaderInfoCache
import com.dorbetix.model.services.dorbetix.clients.RNServiceConfig
import okhttp3.Interceptor

open class AppRNServiceConfig(context: Context) : RNServiceConfig, RNHeaderInfoCache {
    /**
     * "0" is sent until a real customer id is assigned.
     */
    override var customerId: String = "0"
    /**
     * The coordinates stay 0.0 until setLocation first runs.
     */
    final override var latitude: Double = 0.toDouble()
    final override var longitude: Double = 0.toDouble()
    final override var latString: String = 0.0.toString()
    final override var lngString: String = 0.0.toString()
    override val baseURL: String = "https://api.carshare.example"
    override val userAgent: String = "Starlord/3.1.32 (com.dorbetix.carsharing; versionCode: 30001320; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) retrofit/2.4.0"
    @SuppressLint("HardwareIds")
    final override val deviceId = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)

    /**
     * substringBefore returns the whole string when it contains no space.
     */
    private val versionName = "3.1.32".substringBefore(' ')
    private var locationUpdateCallback: ((Location) -> Unit)? = null
    /**
     * The map is built once at construction, so its session id is the one current at that moment.
     */
    private val analyticsMap: Map<String, Any> = mapOf(
            "app_version" to versionName,
            "os_version" to Build.VERSION.RELEASE,
            "os" to "Android",
            "device_id" to deviceId,
            "device_model" to Build.MODEL,
            "session_id" to NewRelic.currentSessionId())

    /**
     * The fixed map is copied on each call and current values are added to the copy. With
     * customerId "0" after setLocation(52.5, 13.4), it adds member_id "0", device_lat 52.5 and
     * device_long 13.4.
     */
    override fun analyticsBaseMap(): Map<String, Any> = analyticsMap.toMutableMap().apply { put("member_id", customerId); put("device_lat", latitude); put("device_long", longitude) }

    override fun setLocation(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
        latString = latitude.toString()
        lngString = longitude.toString()
        // The pending one-shot callback only fires for a real fix, not a stored location
        if (this.locationUpdateCallback != null &&  location.provider != STORED_LOCATION_PROVIDER) {
            val callback = locationUpdateCallback
            // The field is cleared before invoking, so the callback fires only once and may
            // register a new callback without it being erased.
            this.locationUpdateCallback = null
            callback?.invoke(location)
        }
    }

    override fun callbackOnNextActualLocation(callback: (Location) -> Unit) {
        // A new registration replaces any pending one, so only the latest callback fires.
        this.locationUpdateCallback = callback
    }

    /**
     * Returns no interceptor; the class is open, so subclasses can override this.
     */
    override fun instrumentationInterceptor(context: Context): Interceptor? = null
}
