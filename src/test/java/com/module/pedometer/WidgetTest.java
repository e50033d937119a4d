/*
 * Checks the home-screen widget under Robolectric. A shadow widget host is created for
 * PedometerWidgetProvider and its layout, and the test sends broadcasts to that provider. It then
 * reads back the views the host last received and compares the step text and icon resources with
 * what SettingsStore holds. Each send or click idles the main looper so that broadcasts and their
 * updates are finished before the views are checked. PedometerHost supplies the text and image
 * readers, the service start and a simulated walk, and its singletons are cleared after each test.
 */
package com.module.pedometer;

import static com.module.pedometer.PedometerHost.image;
import static com.module.pedometer.PedometerHost.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.prefs.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.galbenix.pedometer.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A launcher that draws each update anew, as after its restart, keeps nothing of the last.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        // The shadow's createWidget asks the provider for its first update, and idling lets any
        // work posted by that update finish.
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(PedometerWidgetProvider.class, R.layout.layout_app_widget);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        PedometerHost.clearSingletons();
    }

    /**
     * The view is fetched again on every call because each update builds new views, so a View kept
     * from before would be stale.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private void send(String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, PedometerWidgetProvider.class));
        // AppWidgetProvider handles an update action only when this extra holds ids, so without it
        // the provider's onUpdate would not run.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShows(String steps, int toggle, int stop) {
        assertEquals(steps, text(widget().findViewById(R.id.widget_tv_steps)));
        assertEquals(toggle, image(widget().findViewById(R.id.widget_iv_toggle)));
        assertEquals(stop, image(widget().findViewById(R.id.widget_iv_stop)));
    }

    private String click(int id) {
        // Clearing the list makes the next line see only the service started by this click, not by
        // earlier steps; if the click starts none, getNextStartedService gives null and the test
        // fails on getAction.
        shadowOf(app).clearStartedServices();
        widget().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void updateShowsStoredStateAndCount() {
        SettingsStore.setSteps(app, 321);
        // Rows are indexed by the stored work state, and each row gives the toggle icon, then the
        // stop icon. For example, state 1 expects pause_on and stop_on.
        int[][] icons = {
                {R.drawable.ic_small_play_on, R.drawable.ic_small_stop_off},
                {R.drawable.ic_small_pause_on, R.drawable.ic_small_stop_on},
                {R.drawable.ic_small_play_on, R.drawable.ic_small_stop_on}};
        for (int state = 0; state < 3; state++) {
            SettingsStore.setWork(app, state);
            send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            assertShows("321", icons[state][0], icons[state][1]);
        }

        assertEquals("com.module.pedometer.SERVICE_TOGGLE", click(R.id.widget_iv_toggle));
        assertEquals("com.module.pedometer.SERVICE_STOP", click(R.id.widget_iv_stop));
        widget().performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The loop left work at 2, so the icons stay play_on and stop_on. With the stored count
        // now 400, the unknown action leaves "321" on screen, and only WIDGET_COUNT redraws it as
        // "400".
        SettingsStore.setSteps(app, 400);
        send("com.module.pedometer.OTHER");
        assertShows("321", R.drawable.ic_small_play_on, R.drawable.ic_small_stop_on);
        send("com.module.pedometer.WIDGET_COUNT");
        assertShows("400", R.drawable.ic_small_play_on, R.drawable.ic_small_stop_on);
    }

    @Test
    public void countedStepsReachTheWidget() {
        // Idling delivers whatever startCounting posted before the walk. After walk(3), the widget
        // shows "3" with the same icons as state 1 in the table above.
        PedometerHost.startService().startCounting();
        shadowOf(Looper.getMainLooper()).idle();
        PedometerHost.walk(3);
        assertShows("3", R.drawable.ic_small_pause_on, R.drawable.ic_small_stop_on);
    }
}
