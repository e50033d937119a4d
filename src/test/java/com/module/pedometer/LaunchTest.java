/*
 * Opens MainActivity over stored paused totals and a started ServiceStep. It checks the first
 * screen and what launching sets up: the notification channel, the night mode and the menu entries
 * for the chart and settings screens.
 */
package com.module.pedometer;

import static com.module.pedometer.PedometerHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import at.grabner.circleprogress.CircleProgressView;

import com.module.pedometer.activity.GraphActivity;
import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.activity.SettingActivity;
import com.module.pedometer.prefs.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.galbenix.pedometer.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        PedometerHost.clearSingletons();
    }

    @Test
    public void mainScreenShowsStoredTotals() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.setWork(app, 2);
        SettingsStore.setSteps(app, 2500);
        SettingsStore.setGoal(app, 10000);
        SettingsStore.setDistance(app, "3.4567");
        SettingsStore.setCalories(app, "123.456");
        PedometerHost.startService();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2500", text(activity.findViewById(R.id.main_tv_steps)));
        // Stored values are cut, not rounded, to two decimals: 3.4567 shows as 3.45 and 123.456 as
        // 123.45. With no stored unit, distance shows in km.
        assertEquals("3.45", text(activity.findViewById(R.id.main_tv_distance)));
        assertEquals("km", text(activity.findViewById(R.id.main_tv_distanceunit)));
        assertEquals("123.45", text(activity.findViewById(R.id.main_tv_calories)));
        // 2500 steps of a 10000 goal fill the circle to 25.
        assertEquals(25f, ((CircleProgressView) activity.findViewById(R.id.circle_progress_view)).getValue(), 0f);
        assertEquals(" Pedometer", activity.getSupportActionBar().getTitle().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("message"));
        // With no theme stored, night mode follows the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        // Each menu item starts its own screen.
        shadowOf(activity).clickMenuItem(R.id.menu_chart);
        assertEquals(GraphActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
