/*
 * Drives the counting side of the pedometer under Robolectric. Each test sets stored settings,
 * starts the real ServiceStep through PedometerHost, opens MainActivity, and then clicks its
 * buttons or sends start commands to the service. Accelerometer waves from PedometerHost.walk are
 * counted as steps. The tests check the totals kept in SettingsStore, the numbers on screen, the
 * notifications, the wake lock and the walks saved in WalkDatabase, following SettingsStore's work
 * value: 0 when stopped, 1 while counting and 2 while paused.
 */
package com.module.pedometer;

import static com.module.pedometer.PedometerHost.image;
import static com.module.pedometer.PedometerHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.widget.FrameLayout;

import at.grabner.circleprogress.CircleProgressView;

import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.data.WalkData;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.service.ServiceStep;
import com.module.pedometer.tracking.WalkDatabase;
import com.module.pedometer.util.StepDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kr.co.galbenix.pedometer.R;

@RunWith(RobolectricTestRunner.class)
public class CountingTest {

    /**
     * Per-step calorie factors for the walk and run exercise types, used below as steps × weight
     * in kg × factor × stride / 100000.
     */
    private static final double WALK = 0.708, RUN = 1.02784823;

    private Application app;
    private ServiceStep service;
    private MainActivity activity;

    /**
     * The expected distance and calories below are built from stride 700 and weight 80, and a goal
     * of 100 makes the progress circle equal to the step count. The main looper is idled so the
     * activity's posted work, including the service connection, has run before any click.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsStore.setStride(app, "700");
        SettingsStore.setWeight(app, "80");
        SettingsStore.setGoal(app, 100);
        service = PedometerHost.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        PedometerHost.clearSingletons();
    }

    /**
     * Idles after the click so that whatever the click posts has run before the test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private double stored(String value) {
        return Double.parseDouble(value);
    }

    @Test
    public void toggleFromStoppedCountsSteps() {
        click(R.id.main_iv_toggle);
        assertEquals(1, SettingsStore.getWork(app));

        // Twenty wave cycles give twenty counted steps.
        PedometerHost.walk(20);
        int steps = SettingsStore.getSteps(app);
        assertEquals(20, steps);
        // Distance is 20 × 700 × 1e-5 = 0.14.
        assertEquals(steps * 700 * 1e-5, stored(SettingsStore.getDistance(app)), 1e-9);
        // Calories are 20 × 80 × 0.708 × 700 / 100000 = 7.9296, yet the screen shows 7.92, so the
        // display cuts to two decimals instead of rounding.
        assertEquals(steps * 80 * WALK * 700 / 100000, stored(SettingsStore.getCalories(app)), 1e-9);
        assertEquals("20", text(activity.findViewById(R.id.main_tv_steps)));
        assertEquals("0.14", text(activity.findViewById(R.id.main_tv_distance)));
        assertEquals("7.92", text(activity.findViewById(R.id.main_tv_calories)));
        assertEquals(20f, ((CircleProgressView) activity.findViewById(R.id.circle_progress_view)).getValue(), 0f);
        // Counting keeps a foreground notification up and holds a wake lock.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Switching to run mid-count changes only the factor for later steps. The twenty walk
        // steps keep their 0.708 share and the ten new steps add at the run factor, so calories
        // are accumulated step by step rather than recomputed from the total.
        SettingsStore.setExerciseType(app, "run");
        PedometerHost.walk(10);
        int more = SettingsStore.getSteps(app) - steps;
        assertEquals(steps * 80 * WALK * 700 / 100000 + more * 80 * RUN * 700 / 100000,
                stored(SettingsStore.getCalories(app)), 1e-9);
    }

    @Test
    public void togglePausesAndResumesFromStoredTotals() {
        click(R.id.main_iv_toggle);
        PedometerHost.walk(10);
        int steps = SettingsStore.getSteps(app);
        assertEquals(10, steps);

        // The second toggle pauses (work 2) and releases the wake lock, and steps walked while
        // paused are not counted.
        click(R.id.main_iv_toggle);
        assertEquals(2, SettingsStore.getWork(app));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        PedometerHost.walk(10);
        assertEquals(steps, SettingsStore.getSteps(app));

        // Toggling again resumes from the stored 10, so ten more steps make 20, and distance
        // follows the new total.
        click(R.id.main_iv_toggle);
        assertEquals(1, SettingsStore.getWork(app));
        PedometerHost.walk(10);
        int total = SettingsStore.getSteps(app);
        assertEquals(20, total);
        assertEquals(total * 700 * 1e-5, stored(SettingsStore.getDistance(app)), 1e-9);
        assertEquals(String.valueOf(total), text(activity.findViewById(R.id.main_tv_steps)));
    }

    @Test
    public void stopStoresTheWalkAndZeroesTotals() {
        click(R.id.main_iv_toggle);
        PedometerHost.walk(10);
        String distance = SettingsStore.getDistance(app);
        String calories = SettingsStore.getCalories(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 2012 is present while counting.
        assertNotNull(shadowOf(notifications).getNotification(2012));

        // Stop saves one walk whose strings match the stored totals exactly, then zeroes the
        // totals and the screen and removes that notification.
        click(R.id.main_iv_stop);
        List<WalkData> walks = WalkDatabase.getInstance().getAllWalks();
        assertEquals(1, walks.size());
        assertEquals("walk", walks.get(0).getType());
        assertEquals("10", walks.get(0).getSteps());
        assertEquals(distance, walks.get(0).getDistance());
        assertEquals(calories, walks.get(0).getCalories());
        assertEquals(0, SettingsStore.getWork(app));
        assertEquals(0, SettingsStore.getSteps(app));
        assertEquals("0", SettingsStore.getDistance(app));
        assertEquals("0", SettingsStore.getCalories(app));
        assertEquals("0", text(activity.findViewById(R.id.main_tv_steps)));
        assertEquals("0", text(activity.findViewById(R.id.main_tv_calories)));
        assertNull(shadowOf(notifications).getNotification(2012));

        // A second stop while already stopped saves nothing more.
        click(R.id.main_iv_stop);
        assertEquals(1, WalkDatabase.getInstance().getAllWalks().size());
    }

    @Test
    public void goalNotificationOnlyWhenSwitchedOn() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a goal of 5 and the goal notification off, eight steps pass the goal but nothing is
        // posted under id 3012.
        SettingsStore.setGoal(app, 5);
        SettingsStore.setGoalNotification(app, false);
        click(R.id.main_iv_toggle);
        PedometerHost.walk(8);
        assertNull(shadowOf(notifications).getNotification(3012));

        // Stopping zeroes the steps, so the next count starts again from 0.
        click(R.id.main_iv_stop);
        SettingsStore.setGoalNotification(app, true);
        click(R.id.main_iv_toggle);
        // Four steps stay below the goal of 5; the fifth reaches it and posts the notification
        // with the goal-achieved text.
        PedometerHost.walk(4);
        assertEquals(4, SettingsStore.getSteps(app));
        assertNull(shadowOf(notifications).getNotification(3012));
        PedometerHost.walk(1);
        Notification goal = shadowOf(notifications).getNotification(3012);
        assertEquals(app.getString(R.string.notification_goalachieve),
                goal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Applies the ongoing notification's views, as the shade would, and clicks one of its buttons. */
    private Intent clickNotification(int id, String message, int icon) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        FrameLayout shade = new FrameLayout(app);
        // The notification's RemoteViews are applied into a real parent so that findViewById and
        // performClick work on the result.
        shade.addView(notification.contentView.apply(app, shade));
        assertEquals(message, text(shade.findViewById(R.id.tv_message)));
        assertEquals(icon, image(shade.findViewById(R.id.iv_toggle)));
        // Clearing the started services first makes getNextStartedService return the intent fired
        // by the clicked button.
        shadowOf(app).clearStartedServices();
        shade.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void notificationControlsDriveTheService() {
        // A toggle sent straight to the service from the stopped state starts counting.
        service.onStartCommand(new Intent("com.module.pedometer.SERVICE_TOGGLE"), 0, 1);
        assertEquals(1, SettingsStore.getWork(app));

        // While counting, the notification reads "Counting steps" with the pause icon, and its
        // toggle button fires SERVICE_TOGGLE, which the test hands back to onStartCommand.
        Intent toggle = clickNotification(R.id.iv_toggle, "Counting steps", R.drawable.ic_small_pause_on);
        assertEquals("com.module.pedometer.SERVICE_TOGGLE", toggle.getAction());
        service.onStartCommand(toggle, 0, 2);
        assertEquals(2, SettingsStore.getWork(app));

        // Once paused, the notification shows "Paused" with the play icon.
        Intent stop = clickNotification(R.id.iv_stop, "Paused", R.drawable.ic_small_play_on);
        assertEquals("com.module.pedometer.SERVICE_STOP", stop.getAction());
        // The stop intent is held while toggle resumes counting, then delivered, which saves one
        // walk.
        service.onStartCommand(toggle, 0, 3);
        assertEquals(1, SettingsStore.getWork(app));
        service.onStartCommand(stop, 0, 4);
        assertEquals(0, SettingsStore.getWork(app));
        assertEquals(1, WalkDatabase.getInstance().getAllWalks().size());

        // A stop while already stopped leaves a hand-set count of 7 and the database untouched.
        SettingsStore.setSteps(app, 7);
        service.onStartCommand(stop, 0, 5);
        assertEquals(7, SettingsStore.getSteps(app));
        assertEquals(1, WalkDatabase.getInstance().getAllWalks().size());

        // START and PAUSE set the counting and paused states directly.
        service.onStartCommand(new Intent("com.module.pedometer.SERVICE_START"), 0, 6);
        assertEquals(1, SettingsStore.getWork(app));
        service.onStartCommand(new Intent("com.module.pedometer.SERVICE_PAUSE"), 0, 7);
        assertEquals(2, SettingsStore.getWork(app));
    }

    @Test
    public void toggleInAFreshServiceResumesThePausedCount() {
        // The process was killed while paused, so a new service gets the toggle.
        SettingsStore.setWork(app, 2);
        SettingsStore.setSteps(app, 5);
        // A service created while work is already 2 still resumes on toggle and counts on from the
        // stored 5: 5 + 10 = 15.
        ServiceStep fresh = Robolectric.buildService(ServiceStep.class).create().get();
        fresh.onStartCommand(new Intent("com.module.pedometer.SERVICE_TOGGLE"), 0, 1);
        PedometerHost.walk(10);
        assertEquals(15, SettingsStore.getSteps(app));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbinds() {
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // The activity stops before the looper idles, so the service connection has not arrived
        // yet. The bound count must return to its earlier value, which means the activity unbinds
        // even without a connection.
        Robolectric.buildActivity(MainActivity.class).create().start().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void backPressNeedsTwoPressesOnlyWhileStopped() {
        // While stopped, the first back press only shows a toast and the second press finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.toast_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Once counting has started, a single press finishes the activity and counting carries on
        // (work stays 1).
        MainActivity counting = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        counting.findViewById(R.id.main_iv_toggle).performClick();
        counting.onBackPressed();
        assertTrue(counting.isFinishing());
        assertEquals(1, SettingsStore.getWork(app));
    }

    @Test
    public void stepDetectorNeedsSwingsAboveSensitivity() {
        int[] steps = new int[1];
        StepDetector detector = new StepDetector(app);
        detector.addListener(() -> steps[0]++);
        // At the default sensitivity, a swing of 2 around gravity gives no steps, while a swing of
        // 3 gives more than five steps over ten cycles.
        for (SensorEvent event : PedometerHost.wave(10, 2)) detector.onSensorChanged(event);
        assertEquals(0, steps[0]);

        for (SensorEvent event : PedometerHost.wave(10, 3)) detector.onSensorChanged(event);
        assertTrue(steps[0] > 5);

        // With sensitivity set to 30, a new detector counts nothing from the same swing of 3, so
        // higher values need bigger swings.
        SettingsStore.setSensitivity(app, 30);
        steps[0] = 0;
        StepDetector lessSensitive = new StepDetector(app);
        lessSensitive.addListener(() -> steps[0]++);
        for (SensorEvent event : PedometerHost.wave(10, 3)) lessSensitive.onSensorChanged(event);
        assertEquals(0, steps[0]);
    }
}
