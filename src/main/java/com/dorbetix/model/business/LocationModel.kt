/*
 * Contract for location services: permission and enablement checks, one-off and streamed device
 * location, address lookup, routing between coordinates and place autocomplete, mostly delivered
 * as RxJava Single or Observable values.
 */
package com.dorbetix.model.business

import android.location.Location
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.util.Optional
import io.reactivex.Observable
import io.reactivex.Single

interface LocationModel {
    /**
     * Callers that omit mode get TravelMode.WALKING.
     */
    fun getPathPoints(start: LatLng, end: LatLng, mode: TravelMode = TravelMode.WALKING): Single<String>
    fun getLastLocation(): Single<Location>
    /**
     * Optional wraps the address because an RxJava 2 Single cannot emit null.
     */
    fun getCurrentPlace(location: Location): Single<Optional<Address>>
    fun getDestinationPathData(originLat: Double, originLng: Double, destLat: Double, destLng: Double, mode: TravelMode = TravelMode.WALKING): Single<MapRouteData>
    fun getDefaultLocation(): Location
    fun observeCurrentLocation(): Observable<Location>
    fun observeUserLocationAddress(): Observable<UserLocationAddress>
    fun getUserLocation(): UserLocationAddress?
    fun setRouteDetails(routeDetails: RouteDetails?)
    /**
     * setRouteDetails accepts null, yet this getter's type is non-null.
     */
    fun getRouteDetails(): RouteDetails
    fun observeRouteDetails(): Observable<RouteDetails>
    fun getAutocompletePredictions(input: String): Single<List<Place>>
    fun promptToEnableLocationIfNeeded()
    fun isLocationEnabled():Boolean
    fun isLocationReady():Boolean
    fun hasLocationPermission():Boolean
}
