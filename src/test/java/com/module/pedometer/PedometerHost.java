package com.module.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.module.pedometer.service.ServiceStep;
import com.module.pedometer.tracking.WalkDatabase;
import com.module.pedometer.util.AppContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

    /**
     * Accelerometer readings shaped like walking: the same sine wave on the three axes, eight
     * samples a cycle, swinging amplitude above and below gravity.
     */
    public static List<SensorEvent> wave(int cycles, float amplitude) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        List<SensorEvent> events = new ArrayList<>();
        for (int i = 0; i < cycles * 8; i++) {
            float a = 9.8f + amplitude * (float) Math.sin(Math.PI * i / 4);
            events.add(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{a, a, a}).build());
        }
        return events;
    }

    /** Sends a wave well above the default sensitivity to the registered sensor listeners. */
    public static void walk(int cycles) {
        SensorManager sensorManager =
                (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (SensorEvent event : wave(cycles, 5)) {
            shadowOf(sensorManager).sendSensorEventToListeners(event);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The drawable resource that an ImageView shows. */
    public static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Call after each test, so the next test's Application sets them anew. AppCompat's list of
     * live activities is emptied too: Robolectric never destroys a test's activities, and a night
     * mode change in a later test would recreate them.
     */
    public static void clearSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{AppContext.class, WalkDatabase.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }
}
