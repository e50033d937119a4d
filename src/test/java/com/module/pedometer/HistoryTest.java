/*
 * Checks the walk history. Walks are written straight into WalkDatabase, and GraphActivity draws
 * them as three bar charts that page on their own. Menu items on GraphActivity and MainActivity
 * empty the history or zero the current totals, but only after a confirm dialog. Each test starts
 * from the empty database that tearDown's clearSingletons leaves behind.
 */
package com.module.pedometer;

import static com.module.pedometer.PedometerHost.image;
import static com.module.pedometer.PedometerHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.module.pedometer.activity.GraphActivity;
import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.data.WalkData;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.tracking.WalkDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kr.co.galbenix.pedometer.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Walks are spaced one DAY apart from FIRST, so each walk gets its own date label.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long FIRST = 1767225600000L + 12 * 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        PedometerHost.clearSingletons();
    }

    /**
     * Distance is 0.0007 and calories 0.04 per step, so 1200 steps give 0.84 distance and 48.0
     * calories.
     */
    private static void addWalk(int steps, long time) {
        WalkData walk = new WalkData();
        walk.setType("walk");
        walk.setSteps(String.valueOf(steps));
        walk.setDistance(String.valueOf(steps * 0.0007));
        walk.setCalories(String.valueOf(steps * 0.04));
        walk.setTime(time);
        WalkDatabase.getInstance().addWalk(walk);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the confirm dialog that the menu item opened. */
    private static void confirm(Activity activity, int menuItemId, int button) {
        shadowOf(activity).clickMenuItem(menuItemId);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void chartsShowTheNewestWindowAndPage() {
        // Eight walks of 1000 to 1700 steps, one a day. The ninth has 0 steps and is not stored,
        // as the count of 8 shows.
        for (int i = 0; i < 8; i++) addWalk(1000 + 100 * i, FIRST + i * DAY);
        addWalk(0, FIRST + 8 * DAY);
        SettingsStore.setUnitDistance(app, "mile");

        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class).setup().get();
        assertEquals(8, WalkDatabase.getInstance().getAllWalks().size());

        RelativeLayout steps = activity.findViewById(R.id.graph_rl_graphsteps);
        RelativeLayout distance = activity.findViewById(R.id.graph_rl_graphdistance);
        RelativeLayout calories = activity.findViewById(R.id.graph_rl_graphcalories);
        for (RelativeLayout chart : new RelativeLayout[]{steps, distance, calories}) {
            // Each chart holds six bars of three views each: one window of the newest six of the
            // eight walks.
            assertEquals(6 * 3, chart.getChildCount());
        }
        // The first child's id ends in 2, and its date label and value of 1200 belong to the third
        // walk.
        assertEquals(32768 + 2, steps.getChildAt(0).getId());
        assertEquals(DateFormat.format("MM.dd", FIRST + 2 * DAY).toString(), text(steps.getChildAt(1)));
        assertEquals("1200", text(steps.getChildAt(2)));
        // In miles: 0.84 × 0.621371 = 0.52195, cut to 0.52.
        assertEquals(String.valueOf((int) (1200 * 0.0007 * 0.621371 * 100) / 100.0f), text(distance.getChildAt(2)));
        assertEquals("48.0", text(calories.getChildAt(2)));
        // The tallest, 1700 steps, halves five times to 53.125 dp; bars are at mdpi here.
        assertEquals(53, steps.getChildAt(15).getLayoutParams().height);
        // At the newest window the left arrow is lit and the right arrow dimmed.
        assertEquals(R.drawable.arrow_left_on, image(activity.findViewById(R.id.graph_btn_moveleftsteps)));
        assertEquals(R.drawable.arrow_right_off, image(activity.findViewById(R.id.graph_btn_moverightsteps)));

        // Moving right from the newest window changes nothing. Moving left shifts one walk back,
        // to 1100, and lights the right arrow.
        activity.findViewById(R.id.graph_btn_moverightsteps).performClick();
        assertEquals(32768 + 2, steps.getChildAt(0).getId());
        activity.findViewById(R.id.graph_btn_moveleftsteps).performClick();
        assertEquals(32768 + 1, steps.getChildAt(0).getId());
        assertEquals("1100", text(steps.getChildAt(2)));
        assertEquals(R.drawable.arrow_right_on, image(activity.findViewById(R.id.graph_btn_moverightsteps)));
        // The distance chart stays at offset 2, so paging one chart leaves the others where they
        // were.
        assertEquals(33280 + 2, distance.getChildAt(0).getId());
        activity.findViewById(R.id.graph_btn_moverightsteps).performClick();
        assertEquals(32768 + 2, steps.getChildAt(0).getId());

        WalkData noSteps = new WalkData();
        noSteps.setTime(FIRST);
        // A walk with null steps fails with NullPointerException and leaves no transaction open.
        assertThrows(NullPointerException.class, () -> WalkDatabase.getInstance().addWalk(noSteps));
        assertFalse(WalkDatabase.getInstance().getWritableDatabase().inTransaction());
        // A walk at the same time as the first is merged into it: still 8 rows, with 1000 + 500 =
        // 1500 steps and 40 + 20 = 60 calories.
        addWalk(500, FIRST);
        List<WalkData> walks = WalkDatabase.getInstance().getAllWalks();
        assertEquals(8, walks.size());
        assertEquals(1500f, Float.parseFloat(walks.get(0).getSteps()), 0f);
        assertEquals(60f, Float.parseFloat(walks.get(0).getCalories()), 1e-3f);
    }

    @Test
    public void deleteEmptiesHistoryOnlyWhenConfirmed() {
        addWalk(1000, FIRST);
        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class).setup().get();

        // Menu.FIRST opens the delete confirm; Cancel keeps the walk and the screen.
        confirm(activity, Menu.FIRST, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, WalkDatabase.getInstance().getAllWalks().size());
        assertFalse(activity.isFinishing());

        // Confirming empties the database, shows the success toast and closes the screen.
        confirm(activity, Menu.FIRST, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, WalkDatabase.getInstance().getAllWalks().size());
        assertEquals(app.getString(R.string.toast_initialize_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetZeroesTodayOnlyWhenConfirmed() {
        // Stored paused totals give the reset something to zero.
        SettingsStore.setWork(app, 2);
        SettingsStore.setSteps(app, 500);
        SettingsStore.setDistance(app, "0.35");
        SettingsStore.setCalories(app, "20.5");
        PedometerHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        idle();
        // Back does not dismiss the reset dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirm(activity, R.id.menu_reset, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(500, SettingsStore.getSteps(app));
        assertEquals("500", text(activity.findViewById(R.id.main_tv_steps)));

        // Broadcasts are cleared so the last one checked comes from the reset, and it carries the
        // WIDGET_COUNT action.
        shadowOf(app).clearBroadcastIntents();
        confirm(activity, R.id.menu_reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, SettingsStore.getSteps(app));
        assertEquals("0", SettingsStore.getDistance(app));
        assertEquals("0", SettingsStore.getCalories(app));
        assertEquals("0", text(activity.findViewById(R.id.main_tv_steps)));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.module.pedometer.WIDGET_COUNT", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
