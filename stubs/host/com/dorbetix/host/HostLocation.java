package com.dorbetix.host;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's stand-in for Google Play services location, which the Robolectric device lacks: the
 * fused provider answers from the device's own GPS provider (Robolectric's LocationManager), and
 * the location settings check passes while location is on. The device starts as a phone whose
 * user allowed location, at a point in the local server's Seattle market.
 */
public final class HostLocation {
    /** Between Pike Place Market and the Space Needle, where the seeded Seattle cars stand. */
    public static final LatLng START = new LatLng(47.6128, -122.3417);

    private HostLocation() {
    }

    /** Location on, the app allowed to use it, and a fix at [START]. */
    static void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!manager().isLocationEnabled()) shadowOf(manager()).setLocationEnabled(true);
        shadowOf(manager()).setProviderEnabled(GPS_PROVIDER, true);
        place(START);
    }

    /** The device's GPS gets a fix at [position], as when its user has walked there. */
    public static Location place(LatLng position) {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(position.latitude);
        fix.setLongitude(position.longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager()).simulateLocation(fix);
        return fix;
    }

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The fused provider: the device's GPS fixes. */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(manager().getLastKnownLocation(GPS_PROVIDER));
        }

        @Implementation
        protected Task<LocationAvailability> getLocationAvailability() throws ReflectiveOperationException {
            Constructor<?> availability = LocationAvailability.class.getDeclaredConstructors()[0];
            availability.setAccessible(true);
            int status = manager().isLocationEnabled() ? 0 : 1000;
            return Tasks.forResult((LocationAvailability) availability.newInstance(status, 0, 0, 0L, null));
        }

        /** Updates start with the fix that the device has, then follow its GPS. */
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            removeLocationUpdates(callback);
            listeners.put(callback, listener);
            manager().requestLocationUpdates(GPS_PROVIDER, 0L, request.getSmallestDisplacement(), listener, looper);
            Location fix = manager().getLastKnownLocation(GPS_PROVIDER);
            if (fix != null) {
                new Handler(looper).post(() -> {
                    if (listeners.get(callback) == listener) listener.onLocationChanged(fix);
                });
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) manager().removeUpdates(listener);
            return Tasks.forResult(null);
        }
    }

    /** LocationServices.SettingsApi: the settings are met while the device's location is on. */
    @Implements(className = "com.google.android.gms.internal.location.zzbk")
    public static class ShadowSettingsApi {
        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            int code = manager().isLocationEnabled() ? CommonStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            return PendingResults.immediatePendingResult(new LocationSettingsResult(new Status(code)));
        }
    }
}
