package com.module.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.module.pedometer.service.ServiceStep;
import com.module.pedometer.tracking.WalkDatabase;
import com.module.pedometer.util.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * Does the host's part that Android does on a phone: the real ServiceStep, bound to whoever binds
 * it, and an accelerometer. Also clears the app's process-wide singletons, which outlive
 * Robolectric's per-test Application.
 */
public final class PedometerHost {

    private PedometerHost() {
    }

    public static ServiceStep startService() {
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ServiceStep service = Robolectric.buildService(ServiceStep.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ServiceStep.class), service.onBind(null));
        return service;
    }

    /** Call after each test, so the next test's Application sets them anew. */
    public static void clearSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{AppContext.class, WalkDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
