/*
 * Sends a web view its link and request headers. Assigning link emits the link and the header map
 * on showView, and the BehaviorSubject replays the latest pair to later subscribers. onAttach
 * pairs the reserved service with the last known location. When both have arrived, it writes the
 * auth token, customer id, coordinates and service id into the header map, and a failure is only
 * logged. The emitted Pair holds the same MutableMap object, so headers written after an emission
 * appear in the map a subscriber already has.
 */
package com.dorbetix.dorbetix.workflows.profile

import android.location.Location
import android.util.Log
import androidx.annotation.RawRes
import androidx.annotation.VisibleForTesting
import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.google.gson.reflect.TypeToken
import com.dorbetix.model.business.FileModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.ServiceRegionModel
import com.dorbetix.model.services.dorbetix.endpoints.Service
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class WebPresenter(private val profileService: CustomerProfileService, val locationModel: LocationModel, val serviceRegionModel: ServiceRegionModel, private val fileModel: FileModel, handler: WebEvents) : BasePresenter<WebEvents>(handler) {
    /**
     * The initializer sets the backing field directly, so nothing is emitted at construction.
     * Every later assignment emits, even one that repeats the same value.
     */
    var link: String = ""
        set(value) {
            field = value
            showView.onNext(Pair(link, additionalHeaders))
        }

    /**
     * The String type from TypeToken is the plain String class, not a ParameterizedType, so the
     * else branch runs. The result of openRaw is cast to String, and the cast throws if openRaw
     * returns another type.
     */
    fun javascript(@RawRes scriptId: Int): String {
        // Resolve the String type without wildcards before reading the raw resource
        val type: Type = object : TypeToken<String>() {}.type
        val rawType: Type = if (type is ParameterizedType && type.isWildcard()) {
            type.rawType
        } else {
            removeTypeWildcards(type)
        }
        return fileModel.openRaw(scriptId, rawType) as String
    }

    val showView: BehaviorSubject<Pair<String, Map<String, String>>> = BehaviorSubject.create()

    /**
     * Stays empty until onAttach gets both a service and a location.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val additionalHeaders: MutableMap<String, String> = mutableMapOf()

    override fun onAttach() {
        super.onAttach()

        // zipWith pairs items by position, so the consumer runs only once each source has produced
        // a value. No observeOn is applied, so the consumer runs on the thread the sources emit
        // on.
        addDisposable(serviceRegionModel.reserveService
            .zipWith(locationModel.getLastLocation(), BiFunction<Service, Location, Pair<Service, Location>> { result, location ->
                Pair(result, location)
            })
            .subscribe(Consumer<Pair<Service, Location>> { (result, location) ->
                additionalHeaders["Authorization"] = "Bearer ${profileService.getAuthProfile().authToken}"
                // Each emission overwrites the same keys instead of adding new ones.
                additionalHeaders["X-member_id"] = profileService.customerId
                // The Double is turned into its decimal text, for example 37.5 becomes "37.5".
                additionalHeaders["X-device_lat"] = location.latitude.toString()
                additionalHeaders["X-device_long"] = location.longitude.toString()
                additionalHeaders["X-service_id"] = result.serviceId.toString()
            }, Consumer { error: Throwable? ->
                Log.e(this::class.simpleName ?: "Anonymous",
                    "Unable to get required data for webview: ${error?.message}")
            }))
    }

    /**
     * Always tells the handler the web view is complete and returns true.
     */
    override fun handleBack(): Boolean {
        handler.webviewComplete()
        return true
    }
}
