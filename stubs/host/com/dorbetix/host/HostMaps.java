package com.dorbetix.host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's stand-in for the Google Maps renderer, which lives in Google Play services and is not
 * on the Robolectric device. MapView hands its callback a real GoogleMap over an in-memory
 * delegate: it keeps the markers, lines, polygons and circles with what the app set on them, and a
 * camera that moves at once and then tells the app's listeners. It draws nothing.
 */
public final class HostMaps {
    private static final float ZOOM_MIN = 2f;
    private static final float ZOOM_MAX = 21f;
    /** The dp that the whole world spans at zoom 0, one tile. */
    private static final double TILE = 256;
    private static final Map<Class<?>, Object> ZERO = Map.of(
            boolean.class, false, int.class, 0, long.class, 0L, float.class, 0f, double.class, 0d);

    /** The map that was handed over last. */
    private static MapDelegate last;

    private HostMaps() {
    }

    /** The markers on the map that was handed over last, in the order they were added. */
    public static List<Marker> markers() {
        return shapes(zzt.class, Marker::new);
    }

    /** The polygons on that map, in the order they were added. */
    public static List<Polygon> polygons() {
        return shapes(zzw.class, Polygon::new);
    }

    /** The lines on that map, in the order they were added. */
    public static List<Polyline> lines() {
        return shapes(zzz.class, Polyline::new);
    }

    /** The shapes of one type on that map, each in the maps class that wraps it. */
    private static <D, S> List<S> shapes(Class<D> type, Function<D, S> wrap) {
        List<S> shapes = new ArrayList<>();
        if (last != null) {
            for (Object shape : last.shapes) {
                if (type.isInstance(shape)) shapes.add(wrap.apply(type.cast(shape)));
            }
        }
        return shapes;
    }

    /** What MapsInitializer does: camera updates and marker icons can be made from here on. */
    static void initialize() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, HostMaps::cameraUpdate));
        // An icon is kept as what it was made from: nothing draws it.
        BitmapDescriptorFactory.zza(proxy(zze.class, (proxy, method, args) ->
                ObjectWrapper.wrap(args == null ? method.getName() : args[0])));
    }

    /** The camera updates that the app makes; each moves a map's camera when it is applied. */
    private static IObjectWrapper cameraUpdate(Object factory, Method method, Object[] args) {
        CameraChange change;
        switch (method.getName()) {
            case "newLatLngZoom":
                change = map -> CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]);
                break;
            case "zoomTo":
                change = map -> new CameraPosition(map.camera.target, (Float) args[0], map.camera.tilt, map.camera.bearing);
                break;
            case "newLatLngBounds":
                change = map -> map.fit((LatLngBounds) args[0], (Integer) args[1]);
                break;
            default:
                throw new UnsupportedOperationException("The host map has no camera update " + method.getName());
        }
        return ObjectWrapper.wrap(change);
    }

    private interface CameraChange {
        CameraPosition apply(MapDelegate map);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Calls a listener that the app set (null: none set) by the name of its method. */
    private static void call(Object listener, String name, Object... args) {
        if (listener == null) return;
        for (Method method : listener.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    method.setAccessible(true);
                    method.invoke(listener, args);
                } catch (InvocationTargetException error) {
                    throw new RuntimeException(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
                return;
            }
        }
    }

    /** Mercator y of a latitude, and back: the world is 2 pi high at zoom 0. */
    private static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(y)));
    }

    /**
     * A marker, line, polygon, circle or the map's UI settings: it starts from the options that it
     * was added with and keeps what the app sets on it.
     */
    private static class Shape implements InvocationHandler {
        final Map<String, Object> values = new HashMap<>();
        private final List<Object> owner;

        Shape(Object options, List<Object> owner) {
            this.owner = owner;
            values.put("Tag", ObjectWrapper.wrap(null));
            if (options == null) return;
            for (Method getter : options.getClass().getDeclaredMethods()) {
                String property = property(getter.getName());
                if (property != null && getter.getParameterCount() == 0 && Modifier.isPublic(getter.getModifiers())
                        && !Modifier.isStatic(getter.getModifiers())) {
                    try {
                        values.put(property, getter.invoke(options));
                    } catch (ReflectiveOperationException error) {
                        throw new IllegalStateException(error);
                    }
                }
            }
        }

        private static String property(String name) {
            return name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int count = args == null ? 0 : args.length;
            switch (name) {
                // zzj() is the hash code; zzj(other) and zzb(other) compare two delegates.
                case "zzj":
                case "zzb":
                case "hashCode":
                case "equals":
                    return count == 0 ? (Object) System.identityHashCode(proxy) : (Object) (proxy == args[0]);
                case "toString":
                    return values.toString();
                case "asBinder":
                    return null;
                case "remove":
                    owner.remove(proxy);
                    return null;
                case "getId":
                    return "shape" + System.identityHashCode(proxy);
                case "zze":
                    values.put("Tag", args[0]);
                    return null;
                case "zzk":
                    return values.get("Tag");
                case "zzg":
                    values.put("Icon", args[0]);
                    return null;
                case "showInfoWindow":
                case "hideInfoWindow":
                    values.put("InfoWindowShown", name.startsWith("show"));
                    return null;
                default:
            }
            if (name.startsWith("set")) {
                values.put(name.substring(3), count == 1 ? args[0] : Arrays.asList(args));
                return method.getReturnType() == boolean.class ? true : null;
            }
            Object value = values.get(property(name));
            return value == null ? ZERO.get(method.getReturnType()) : value;
        }
    }

    /** The map: its shapes, its camera, its settings and the listeners that the app set on it. */
    private static final class MapDelegate extends Shape {
        final List<Object> shapes = new ArrayList<>();
        private final View view;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Object uiSettings = proxy(IUiSettingsDelegate.class, new Shape(null, null));
        CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), ZOOM_MIN);

        MapDelegate(View view) {
            super(null, null);
            this.view = view;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.startsWith("add")) {
                Object shape = proxy(method.getReturnType(), new Shape(args[0], shapes));
                shapes.add(shape);
                return shape;
            }
            switch (name) {
                case "getCameraPosition":
                    return camera;
                case "getMinZoomLevel":
                    return ZOOM_MIN;
                case "getMaxZoomLevel":
                    return ZOOM_MAX;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    Object callback = args[args.length - 1];
                    move((CameraChange) ObjectWrapper.unwrap((IObjectWrapper) args[0]), callback instanceof zzc ? callback : null);
                    return null;
                case "clear":
                    shapes.clear();
                    return null;
                case "getUiSettings":
                    return uiSettings;
                case "getProjection":
                    return proxy(IProjectionDelegate.class, (projection, asked, with) -> {
                        if (asked.getName().equals("getVisibleRegion")) return visibleRegion();
                        throw new UnsupportedOperationException("The host map's projection has no " + asked.getName());
                    });
                case "setOnMapLoadedCallback":
                    // Nothing is left to render: the map is loaded as soon as the app asks.
                    main.post(() -> call(args[0], "onMapLoaded"));
                    break;
                default:
            }
            return super.invoke(proxy, method, args);
        }

        /** The camera moves at once; the app hears of it as a move that it started. */
        private void move(CameraChange change, Object callback) {
            CameraPosition next = change.apply(this);
            camera = new CameraPosition(next.target, Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, next.zoom)), next.tilt, next.bearing);
            main.post(() -> {
                call(values.get("OnCameraMoveStartedListener"), "onCameraMoveStarted",
                        GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                call(callback, "onFinish");
                call(values.get("OnCameraIdleListener"), "onCameraIdle");
            });
        }

        private double dp(int pixels) {
            return pixels / view.getResources().getDisplayMetrics().density;
        }

        /** The camera that shows [bounds] whole inside the map, less [padding] pixels at each side. */
        CameraPosition fit(LatLngBounds bounds, int padding) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out");
            }
            double width = Math.max(1, dp(view.getWidth() - 2 * padding));
            double height = Math.max(1, dp(view.getHeight() - 2 * padding));
            double longitudes = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
            double ys = y(bounds.northeast.latitude) - y(bounds.southwest.latitude);
            double zoom = Math.min(Math.log(width * 360 / (TILE * longitudes)), Math.log(height * 2 * Math.PI / (TILE * ys)));
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) (zoom / Math.log(2)));
        }

        /** What the map shows around the camera, north up. */
        VisibleRegion visibleRegion() {
            double world = TILE * Math.pow(2, camera.zoom);
            double longitudes = dp(view.getWidth()) / 2 * 360 / world;
            double ys = dp(view.getHeight()) / 2 * 2 * Math.PI / world;
            double y = y(camera.target.latitude);
            double west = camera.target.longitude - longitudes;
            double east = camera.target.longitude + longitudes;
            LatLng nearLeft = new LatLng(latitude(y - ys), west);
            LatLng nearRight = new LatLng(latitude(y - ys), east);
            LatLng farLeft = new LatLng(latitude(y + ys), west);
            LatLng farRight = new LatLng(latitude(y + ys), east);
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        }
    }

    /** MapView: its map is made in memory and handed over on the main looper. */
    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        @RealObject
        private MapView mapView;
        private GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            initialize();
            if (map == null) {
                last = new MapDelegate(mapView);
                map = new GoogleMap(proxy(IGoogleMapDelegate.class, last));
            }
            GoogleMap ready = map;
            Runnable handOver = () -> new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
            // As on a device, the map is ready only once its view has a size.
            if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                handOver.run();
                return;
            }
            mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right <= left || bottom <= top) return;
                    view.removeOnLayoutChangeListener(this);
                    handOver.run();
                }
            });
        }

        // The lifecycle that the renderer follows: there is none to run here.
        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
        }

        @Implementation
        protected void onStart() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onStop() {
        }

        @Implementation
        protected void onDestroy() {
        }

        @Implementation
        protected void onLowMemory() {
        }

        @Implementation
        protected void onSaveInstanceState(Bundle outState) {
        }

        @Implementation
        protected void onEnterAmbient(Bundle ambientDetails) {
        }

        @Implementation
        protected void onExitAmbient() {
        }

        @Resetter
        public static void reset() {
            last = null;
        }
    }

    /** MapsInitializer: the maps are in memory, so they are always there. */
    @Implements(MapsInitializer.class)
    public static class ShadowMapsInitializer {
        @Implementation
        protected static int initialize(Context context) {
            HostMaps.initialize();
            return 0;
        }
    }
}
