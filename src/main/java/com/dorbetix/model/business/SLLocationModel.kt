/*
 * Tracks the device's location and compass bearing, resolves addresses and routes through Google
 * services, and caches routes. One shared observable combines fused-location fixes with
 * accelerometer and magnetometer readings, and emits the last fix with a bearing corrected for
 * magnetic declination. The last fix lives in `lastLocation`, which is restored from preferences
 * at construction and saved back when the stream is disposed. Address lookups and route queries
 * build on that stream and on the route-details subject. A copy-on-write list caches route
 * responses by travel mode and nearby endpoints.
 */
package com.dorbetix.model.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_MAGNETIC_FIELD
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.PlaceBufferResponse
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import com.newrelic.agent.android.NewRelic
import com.nicolasmilliard.rxlocation.RxGeoDataClient
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.services.google.clients.GoogleClient
import com.dorbetix.model.services.google.endpoints.PolylinePath
import com.dorbetix.model.services.dorbetix.clients.RNHeaderInfoCache
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.optional
import com.dorbetix.model.util.toLatLng
import com.dorbetix.model.util.toLocation

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.lang.System.currentTimeMillis
import java.util.LinkedList

/**
 * Location, address, route and autocomplete access behind `LocationModel`. Permission is assumed
 * by the caller, since location calls are made without checking it here.
 */
@SuppressLint("MissingPermission")
class SLLocationModel(
        private val context: Context,
        private val androidModel: AndroidModel,
        private val forterModel: ForterModel,
        private val headerCache: RNHeaderInfoCache,
        private val defaultLocation: Location,
        private val google: GoogleClient
) : LocationModel {

    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Seeded from the coordinates saved when the location stream was last disposed. If either
     * stored value is missing or doesn't parse, this starts null until a fix arrives.
     */
    private var lastLocation = androidModel.getDefaultSharedPreferences().run {
        val lat = getString(STORED_LAT, "").toDoubleOrNull()
        val lng = getString(STORED_LNG, "").toDoubleOrNull()
        if (lat != null && lng != null) {
            LatLng(lat, lng).toLocation(STORED_LOCATION_PROVIDER)
        } else
            null
    }

    /**
     * One cached directions response, keyed by mode and both endpoints. `timestamp` is refreshed
     * on each cache hit so recently used routes don't expire.
     */
    class PathCacheItem(val path: PolylinePath, var timestamp: Long,
                        val orgLat: Double, val orgLng: Double, val dstLat: Double, val dstLng: Double,
                        val mode: TravelMode)

    private val geoDataClient by lazy { RxGeoDataClient(context, null) }
    /**
     * Cold producer made hot by `share()`: sensors and location updates are registered once for
     * all subscribers and released when the last one disposes.
     */
    private val locationObservable = Observable.create<Location> { emitter ->
        val accelMagForSensorFusion = FloatArray(3)
        val geomagForSensorFusion = FloatArray(3)
        val rotationMatrix = FloatArray(9)
        val inclinationMatrix = FloatArray(9)
        var bearing = 0f
        var azimuth = 0.0
        val bearing_ = AverageAngle(10)
        // Start time, so the first sensor reading after subscription only emits on a large bearing
        // change.
        var timestamp = currentTimeMillis() // `timestamp` holds the time at which `bearing` last written to Location and emitted
        // Emits `lastLocation` with a true-north bearing. It emits when more than 1000 ms have
        // passed since the last emission or the bearing moved more than 5 degrees. Example: last
        // bearing 10, new 13 after 400 ms gives no emission; new 16 emits. Without any location it
        // only records the raw azimuth. The same Location instance is mutated and re-emitted, and
        // a restored stored location can be emitted before any real fix.
        val bearingHandler = {
            lastLocation?.let {
                val declinationRadians = GeomagneticField(
                        it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(),
                        currentTimeMillis())
                val b = azimuth.toFloat() + declinationRadians.declination
                if (currentTimeMillis() - timestamp > 1000 || Math.abs(b - bearing) > 5f) {
                    bearing = b
                    // Normalises into 0..360, e.g. -30 becomes 330.
                    it.bearing = (bearing + 360f) % 360f
                    timestamp = currentTimeMillis()
                    emitter.onNext(it)
                }
            } ?: run {
                bearing = azimuth.toFloat()
            }
        }
        val locationCallback = object: LocationCallback () {
            override fun onLocationResult(locationResult: LocationResult?) {
                // Only the first location in the batch is used.
                locationResult?.locations?.first()?.let {
                    lastLocation = it
                    bearingHandler()

                }
            }
        }
        val sensorEventListener = object: SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // NO-OP
            }

            // Each reading overwrites the matching 3-value array, and the orientation is
            // recomputed from the latest pair of arrays.
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null || event.sensor == null) return
                when (event.sensor.type) {
                    TYPE_ACCELEROMETER ->
                        System.arraycopy(event.values, 0, accelMagForSensorFusion, 0, accelMagForSensorFusion.size)
                    TYPE_MAGNETIC_FIELD ->
                        System.arraycopy(event.values, 0, geomagForSensorFusion, 0, geomagForSensorFusion.size)
                    else -> {}
                }

                // update rotation matrix, which is needed to update orientation angles.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                                accelMagForSensorFusion, geomagForSensorFusion)) {

                    val orientationAngles = FloatArray(3)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    // `orientationAngles[0]` is azimuth in radians. It is smoothed over up to 10
                    // readings, then converted to degrees.
                    bearing_.putValue(orientationAngles[0])
                    azimuth = Math.toDegrees(bearing_.average)
                }
                bearingHandler()
            }
        }
        Log.v("LocationObservable", "Register")
        // A missing sensor is skipped. Without both sensors, the rotation matrix can't be computed
        // and the bearing stays at its last value.
        sensorManager.getDefaultSensor(TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        }
        sensorManager.getDefaultSensor(TYPE_MAGNETIC_FIELD)?.also { magneticField ->
            sensorManager.registerListener(sensorEventListener, magneticField, SensorManager.SENSOR_DELAY_NORMAL)
        }
        val locationRequest = LocationRequest.create()
                .setSmallestDisplacement(15F)
                .setInterval(5)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        // Runs when the last shared subscriber disposes. It saves the last fix so the next
        // construction can restore it into `lastLocation`.
        emitter.setDisposable(Disposables.fromAction {
            Log.v("LocationObservable", "Unregister")
            locationClient.removeLocationUpdates(locationCallback)
            sensorManager.unregisterListener(sensorEventListener)

            lastLocation?.let {
                androidModel.getDefaultSharedPreferences().edit()
                        .putString(STORED_LAT, it.latitude.toString())
                        .putString(STORED_LNG, it.longitude.toString())
                        .apply()
            }
        })
    }.share()

    /**
     * Holds the latest route details and replays them to new observers; it starts with an empty
     * `RouteDetails`.
     */
    private val routeDetailsObserver = BehaviorSubject.createDefault(RouteDetails())

    companion object {
        // Divisor for `pollCounter`: one of every 24 location emissions is forwarded to
        // `forterModel`.
        private const val POLL_DIV = 24
    }

    override fun observeRouteDetails(): Observable<RouteDetails> = routeDetailsObserver.share()

    /**
     * Null is replaced by a fresh `RouteDetails`. The given object is mutated to fill `src` before
     * it is published.
     */
    override fun setRouteDetails(routeDetails: RouteDetails?) = routeDetailsObserver.onNext((routeDetails?: RouteDetails()).setDefaultSrcLocation())

    /**
     * Also fills `src` on the stored value itself, not on a copy.
     */
    override fun getRouteDetails(): RouteDetails = (routeDetailsObserver.value?: RouteDetails()).setDefaultSrcLocation()

    // Falls back to the address of the user's current location when no source is set.
    private fun RouteDetails.setDefaultSrcLocation(): RouteDetails {
        // Leaves `src` null when no user address has been resolved yet.
        if (src == null) {
            src = userLocationAddress?.address?.valueOrNull
        }
        return this
    }

    /**
     * Starts at -1, so the first emission gives 0 and is forwarded. After that every 24th is
     * forwarded. The counter is shared by all subscribers of this method.
     */
    private var pollCounter = -1
    /**
     * Each emission updates the header cache before reaching subscribers.
     */
    override fun observeCurrentLocation(): Observable<Location> = locationObservable.subscribeOn(Schedulers.io()).doOnNext { location ->
        headerCache.setLocation(location)
        pollCounter = (pollCounter + 1) % POLL_DIV
        if (pollCounter == 0)
            forterModel.onLocationChanged(location)
    }

    /**
     * Answers from `lastLocation` when known, including a restored stored location. Otherwise it
     * asks the fused client, and a null result fails with `NoSuchElementException`.
     */
    override fun getLastLocation(): Single<Location> = Single.create<Location> { emitter ->
        val location = lastLocation
        if (location != null) {
            Log.v("LocationClient", "getLastLocation: cached")
            emitter.onSuccess(location)
        } else {
            locationClient.lastLocation
                    .addOnFailureListener {
                        Log.v("LocationClient", "getLastLocation: onError")
                        emitter.onError(it)
                    }
                    .addOnSuccessListener {
                        if (it != null) {
                            Log.v("LocationClient", "getLastLocation: onSuccess")
                            emitter.onSuccess(it)

                        } else {
                            Log.v("LocationClient", "getLastLocation: onSuccess null value")
                            emitter.onError(NoSuchElementException())
                        }
                    }
        }
    }

    override fun getDefaultLocation() = defaultLocation

    override fun isLocationReady() = hasLocationPermission() && isLocationEnabled()

    override fun hasLocationPermission() = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED

    /**
     * A device without the LOCATION_MODE setting is treated as having location disabled.
     */
    override fun isLocationEnabled(): Boolean {
        try {
            return Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Settings.SettingNotFoundException) {
            Log.e(SLLocationModel::class.simpleName ?: "Anonymous", "Location setting does not exist", e)
        }
        return false
    }

    @SuppressLint("MissingPermission")
    override fun promptToEnableLocationIfNeeded() {
        val locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val settingRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true).build()
        // The settings check only runs once the availability query succeeds. Its status goes to
        // `androidModel` to resolve, e.g. by prompting the user.
        locationClient.locationAvailability.addOnSuccessListener {
            LocationServices.SettingsApi.checkLocationSettings(locationClient.asGoogleApiClient(), settingRequest).setResultCallback {
                androidModel.resolveLocationStatus(it.status)
            }
        }.addOnFailureListener {

            Log.e(SLLocationModel::class.simpleName ?: "Anonymous",
                    "Failed to determine location availability.")
        }
    }

    /**
     * Last resolved address with its location, written by `observeUserLocationAddress` and read by
     * `setDefaultSrcLocation` and `userLatLngBounds`.
     */
    private var userLocationAddress: UserLocationAddress? = null
    override fun getUserLocation() = userLocationAddress

    override fun observeUserLocationAddress(): Observable<UserLocationAddress> {
        // Per call: the location whose address was last geocoded for this subscriber.
        var prevLocation: Location? = lastLocation
        return observeCurrentLocation().flatMap { location ->
            val address = userLocationAddress
            // Reuses the cached address when the coordinates match the last geocoded location
            // exactly and an address is present. Any movement triggers a new reverse geocode.
            if (location.toLatLng() == prevLocation?.toLatLng() && address != null && address.address.isPresent) {
                UserLocationAddress(userLocationAddress?.address ?: Optional.None, location)
                        .also { userLocationAddress = it }
                        .let { Observable.just(it) }
            } else {
                // A failed lookup still yields an entry, with `Optional.None` as the address.
                getCurrentPlace(location).map { place ->
                    UserLocationAddress(place, location)
                            .also {
                                userLocationAddress = it
                                prevLocation = location
                            }
                }.toObservable()
            }
        }
    }

    /**
     * Reverse geocodes "lat,lng" to the first result's address. A non-OK status is logged and
     * reported, but any results are still used. Errors become `Optional.None`, so this Single
     * doesn't fail.
     */
    override fun getCurrentPlace(location: Location): Single<Optional<Address>> = google.placeService()
        .reverseGeocode("${location.latitude},${location.longitude}")
        .flatMap {
            if (it.status != "OK") {
                val message = "Direction Service Non-OK status ${it.status}"
                Log.w(SLLocationModel::class.simpleName ?: "Anonymous", message)
                NewRelic.recordHandledException(IllegalStateException(message))
            }
            it.results?.firstOrNull()?.let { result ->
                Single
                    .just<Optional<Address>>(result.toAddress().optional())
            } ?: Single.just<Optional<Address>>(Optional.None)
        }.onErrorReturn { Optional.None }

    override fun getDestinationPathData(originLat: Double, originLng: Double, destLat: Double, destLng: Double, mode: TravelMode): Single<MapRouteData> = getDistanceDurationWithCache(originLat, originLng, destLat, destLng, mode)
            .map { response ->
                if (response.status != "OK") {
                    val message = "Direction Service Non-OK status ${response.status}"
                    Log.w(SLLocationModel::class.simpleName ?: "Anonymous", message)
                    NewRelic.recordHandledException(IllegalStateException(message))
                }
                // Uses the first route's first leg; missing distance or duration become 0 and a
                // missing polyline "". With no route or leg, an empty `MapRouteData` is returned.
                if (response.routes.isNotEmpty() && response.routes[0].legs.isNotEmpty()) {
                    MapRouteData(response.routes[0].legs[0].distance?.value ?: 0,
                            response.routes[0].legs[0].duration?.value ?: 0,
                            response.routes[0].overviewPolyline?.points ?: "")
                } else {
                    MapRouteData()
                }
            }
            .subscribeOn(Schedulers.io())

    override fun getPathPoints(start: LatLng, end: LatLng, mode: TravelMode): Single<String> = getDistanceDurationWithCache(start.latitude, start.longitude, end.latitude, end.longitude, mode)
            .map { response ->
                if (response.status != "OK") {
                    val message = "Direction Service Non-OK status ${response.status}"
                    Log.w(SLLocationModel::class.simpleName ?: "Anonymous", message)
                    NewRelic.recordHandledException(IllegalStateException(message))
                }
                // Encoded overview polyline of the first route, or "" when there is none.
                response.routes.firstOrNull()?.overviewPolyline?.points ?: ""
            }
            .subscribeOn(Schedulers.io())

    /**
     * Copy-on-write: writers clone, modify and swap the list, so a loop in `checkPathCache` works
     * on a list that isn't changed under it.
     */
    @Volatile private var pathCache: LinkedList<PathCacheItem> = LinkedList()

    private fun getDistanceDurationWithCache(orgLat: Double, orgLng: Double, dstLat: Double, dstLng: Double, mode: TravelMode): Single<PolylinePath> {
        // Deferred so the cache is checked at subscription time, not when the Single is built.
        return Single.defer<PolylinePath> {
            checkPathCache(orgLat, orgLng, dstLat, dstLng, mode)
                    ?: run {
                        // Only walking requests pass "ferries" as the last argument; other modes
                        // pass null.
                        google.directionsService().getDistanceDuration("$orgLat, $orgLng", "$dstLat, $dstLng", mode.mode, when (mode) {
                            TravelMode.WALKING -> "ferries"
                            else -> null
                        }).doOnSuccess {
                            // Only successful responses are cached; failures aren't stored.
                            addToPathCache(it, orgLat, orgLng, dstLat, dstLng, mode)
                        }
                    }
        }
        .subscribeOn(Schedulers.io())
    }

    internal fun addToPathCache(poly: PolylinePath, orgLat: Double, orgLng: Double, dstLat: Double, dstLng: Double, mode: TravelMode) {
        @Suppress("UNCHECKED_CAST")
        val pathCache = this.pathCache.clone() as LinkedList<PathCacheItem>
        // Newest first, so lookups reach recent routes before older ones.
        pathCache.add(0, PathCacheItem(poly, currentTimeMillis(), orgLat, orgLng, dstLat, dstLng, mode))
        this.pathCache = pathCache
    }

    /**
     * Returns the first entry of the same mode whose origin is within 15 m and destination within
     * 10 m, refreshing its timestamp. After a hit, later entries of that mode older than 10
     * minutes are expiry candidates. The loop stops at the first such entry, so at most one is
     * removed per call. Example: hit at index 0, stale entries at 2 and 4 removes only index 2.
     * Entries before a hit, or any on a miss, are never removed.
     */
    internal fun checkPathCache(orgLat: Double, orgLng: Double, dstLat: Double, dstLng: Double, mode: TravelMode): Single<PolylinePath>? {
        var pointHash: Single<PolylinePath>? = null
        var removeIndex = -1
        val fltArr = FloatArray(1)
        val deltaMeters = 15
        val deltaPassengerMeters = 10
        val timestamp = currentTimeMillis()
        // 600000 ms, i.e. 10 minutes before now.
        val expire = timestamp - (1000 * 60 * 10)
        for ((index, p) in pathCache.withIndex()) {
            if (mode == p.mode) {
                if (pointHash == null) {
                    Location.distanceBetween(orgLat, orgLng, p.orgLat, p.orgLng, fltArr);
                    val orDist = fltArr[0];
                    Location.distanceBetween(dstLat, dstLng, p.dstLat, p.dstLng, fltArr);
                    val deDist = fltArr[0];

                    if (orDist < deltaMeters && deDist < deltaPassengerMeters) {
                        p.timestamp = timestamp;
                        pointHash = Single.just(p.path);
                    }
                } else if (p.timestamp < expire) removeIndex = index
                if (pointHash != null && removeIndex != -1) break
            }
        }
        if (removeIndex != -1) {
            @Suppress("UNCHECKED_CAST")
            val pathCache = this.pathCache.clone() as LinkedList<PathCacheItem>
            pathCache.removeAt(removeIndex)
            this.pathCache = pathCache
        }
        return pointHash;
    }

    /**
     * Fetches predictions biased to the user's area and resolves up to 5 place ids to details.
     * Each buffer is released once its data is copied, and places are frozen before release. Any
     * error, including no ids, gives an empty list; only `ApiException`s are reported.
     */
    override fun getAutocompletePredictions(input: String): Single<List<Place>> = geoDataClient.getAutocompletePredictions(input, userLatLngBounds(), null)
            .subscribeOn(Schedulers.io())
            .flatMap { places ->
                val placeIds = places.map { it.placeId }
                        .filterNotNull()
                        .take(5)
                        .toTypedArray()
                places.release()
                if (placeIds.isEmpty()) {
                    Single.error<PlaceBufferResponse>(NoSuchElementException())
                } else {
                    geoDataClient.getPlaceById(*placeIds)
                }
            }.map { response ->
                response.map { place -> place.freeze() }
                        .also { response.release() }
            }.onErrorReturn {
                Log.e(SLLocationModel::class.simpleName ?: "Anonymous", "Couldn't get autocomplete predictions", it)
                if (it is ApiException) {
                    NewRelic.recordHandledException(it)
                }
                listOf<Place>()
            }

    /**
     * Box around the last resolved user location, reaching 250 m north, east, south and west. It
     * is null when no location is known, so predictions are then not biased.
     */
    private fun userLatLngBounds(): LatLngBounds? {
        val roundNum = 250.0
        val bounds = LatLngBounds.builder()
        return userLocationAddress?.location?.let {
            val latLng = LatLng(it.latitude, it.longitude)
            bounds.include(SphericalUtil.computeOffset(latLng, roundNum, 0.0))
            bounds.include(SphericalUtil.computeOffset(latLng, roundNum, 90.0))
            bounds.include(SphericalUtil.computeOffset(latLng, roundNum, 180.0))
            bounds.include(SphericalUtil.computeOffset(latLng, roundNum, 270.0))
            bounds.include(latLng)
            bounds.build()
        }
    }

}

private const val PATH_CACHE_AGE = 600000
private const val PATH_CACHE_ORG_DEVIATION = 15
private const val PATH_CACHE_DST_DEVIATION = 10

private const val STORED_LAT = "STORED_LAT"
private const val STORED_LNG = "STORED_LNG"

private const val FORTER_LOCATION_FREQUENCY = 24

private const val MIN_POLL_DISTANCE = 15f

/**
 * Provider name marking a Location restored from preferences rather than from a live fix.
 */
const val STORED_LOCATION_PROVIDER = "stored"
