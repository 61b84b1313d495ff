package com.dorbetix.host;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The host's stand-in for the motion sensors that every phone has and the Robolectric device
 * lacks: an accelerometer and a magnetometer that report, five times a second (the rate of
 * SENSOR_DELAY_NORMAL), a phone lying still and flat with its top to magnetic north.
 */
public final class HostSensors {
    /** Gravity along the screen's normal, in m/s². */
    private static final float[] STILL = {0f, 0f, SensorManager.GRAVITY_EARTH};
    /** Seattle's field in µT: 18.6 to the north, 50 into the ground. */
    private static final float[] NORTH = {0f, 18.6f, -50f};
    private static final long PERIOD_MILLIS = 200;

    private HostSensors() {
    }

    /** Adds both sensors to the device; they report on the main looper while listened to. */
    static void setUp() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(TYPE_MAGNETIC_FIELD);
        shadow.addSensor(accelerometer);
        shadow.addSensor(magnetometer);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(shadow, accelerometer, STILL);
                report(shadow, magnetometer, NORTH);
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        });
    }

    private static void report(ShadowSensorManager shadow, Sensor sensor, float[] values) {
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone())
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }
}
