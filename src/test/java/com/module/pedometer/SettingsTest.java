/*
 * Drives SettingActivity by typing, clicking and picking from its dialogs, and checks what lands
 * in SettingsStore and what the fields show. Height, weight and stride are kept in cm and kg
 * whatever unit is chosen. Switching units rewrites the field in the new unit, and typed values
 * are converted back before they are stored. Each choice row opens a list dialog whose position
 * maps to a stored value and a label.
 */
package com.module.pedometer;

import static com.module.pedometer.PedometerHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.module.pedometer.activity.SettingActivity;
import com.module.pedometer.prefs.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.galbenix.pedometer.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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
     * Setting the text alone is enough for the value to be stored, so fields save on each text
     * change.
     */
    private static void type(SettingActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(SettingActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's choice dialog and picks the item at position. */
    private static void choose(SettingActivity activity, int row, int position) {
        click(activity, row);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs the item's view, so the view is built from the dialog's adapter
        // at that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goalAndBodyAreStoredInCmAndKg() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        type(activity, R.id.settings_edt_goalwalk, "8000");
        assertEquals(8000, SettingsStore.getGoal(app));
        // An empty goal stores 0.
        type(activity, R.id.settings_edt_goalwalk, "");
        assertEquals(0, SettingsStore.getGoal(app));

        click(activity, R.id.settings_rb_mile);
        assertEquals("mile", SettingsStore.getUnitDistance(app));

        type(activity, R.id.settings_edt_height, "170");
        assertEquals("170.0", SettingsStore.getHeight(app));
        // 170 cm shows as 170 / 30.48 = 5.5774, shown as 5.58 ft. The stored value is then
        // re-derived from the shown 5.58: 5.58 × 30.48 = 170.0784, stored as 170.08.
        click(activity, R.id.settings_rb_ft);
        assertEquals("5.58", text(activity.findViewById(R.id.settings_edt_height)));
        assertEquals("170.08", SettingsStore.getHeight(app));
        // 6 ft stores 6 × 30.48 = 182.88.
        type(activity, R.id.settings_edt_height, "6");
        assertEquals("182.88", SettingsStore.getHeight(app));
        // Dots after the first are dropped, so 5.9.1 becomes 5.91 and stores 5.91 × 30.48 =
        // 180.1368, kept as 180.14.
        type(activity, R.id.settings_edt_height, "5.9.1");
        assertEquals("5.91", text(activity.findViewById(R.id.settings_edt_height)));
        assertEquals("180.14", SettingsStore.getHeight(app));

        click(activity, R.id.settings_rb_lb);
        assertEquals("143.3", text(activity.findViewById(R.id.settings_edt_weight)));
        // 150 lb is about 68.039 kg, stored as 68.04.
        type(activity, R.id.settings_edt_weight, "150");
        assertEquals("68.04", SettingsStore.getWeight(app));

        click(activity, R.id.settings_rb_strideinch);
        assertEquals("27.56", text(activity.findViewById(R.id.settings_edt_stride)));
        // 30 inches store 30 × 2.54 = 76.2 cm.
        type(activity, R.id.settings_edt_stride, "30");
        assertEquals("76.2", SettingsStore.getStride(app));
    }

    @Test
    public void choicesAreStoredAndShown() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        int[] labels = {R.string.settings_veryhigh, R.string.settings_high, R.string.settings_slightlyhigher,
                R.string.settings_medium, R.string.settings_slightlylower, R.string.settings_low, R.string.settings_verylow};
        // Positions 0 to 6 store 5, 10 and so on up to 35, with labels running from very high to
        // very low, so a larger stored value means lower sensitivity.
        for (int position = 0; position < labels.length; position++) {
            choose(activity, R.id.settings_rl_sensitivity, position);
            assertEquals(5f * (position + 1), SettingsStore.getSensitivity(app), 0f);
            assertEquals(app.getString(labels[position]), text(activity.findViewById(R.id.settings_tv_sensitivity)));
        }

        // Position 1 stores run and position 0 stores walk.
        choose(activity, R.id.settings_rl_exercisetype, 1);
        assertEquals("run", SettingsStore.getExerciseType(app));
        assertEquals(app.getString(R.string.settings_run), text(activity.findViewById(R.id.settings_tv_exercisetype)));
        choose(activity, R.id.settings_rl_exercisetype, 0);
        assertEquals("walk", SettingsStore.getExerciseType(app));

        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
        int[] themes = {R.string.settings_theme_light, R.string.settings_theme_night, R.string.settings_theme_system_default};
        // Positions 0, 1 and 2 are light, night and follow-system, and the stored theme is the
        // position itself.
        for (int theme = 0; theme < 3; theme++) {
            choose(activity, R.id.settings_rl_theme, theme);
            // A new night mode recreates the screen.
            activity = controller.get();
            assertEquals(theme, SettingsStore.getTheme(app));
            assertEquals(modes[theme], AppCompatDelegate.getDefaultNightMode());
            assertEquals(app.getString(themes[theme]), text(activity.findViewById(R.id.settings_tv_theme)));
        }

        // The speak box starts unchecked and the goal notification switch starts on, so one click
        // each flips them.
        click(activity, R.id.settings_cb_speak);
        assertTrue(SettingsStore.isSpeak(app));
        click(activity, R.id.settings_sc_notification);
        assertFalse(SettingsStore.isGoalNotification(app));

        // The version label reads 1.0.0, and the policy row starts a view intent.
        assertEquals("1.0.0", text(activity.findViewById(R.id.settings_tv_version)));
        click(activity, R.id.settings_rl_policy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenOpensWithWhatIsStored() {
        // The screen must pick up each stored unit and convert the stored cm and kg values for
        // display.
        SettingsStore.setUnitDistance(app, "mile");
        SettingsStore.setUnitHeight(app, "inch");
        SettingsStore.setUnitWeight(app, "lb");
        SettingsStore.setUnitStride(app, "ft");
        SettingsStore.setWeight(app, "70");
        SettingsStore.setSensitivity(app, 30);
        SettingsStore.setExerciseType(app, "run");
        SettingsStore.setTheme(app, 1);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_rb_mile)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_rb_inch)).isChecked());
        // Height shows in inches from the 170 cm asserted at the end: 170 / 2.54 = 66.929, shown
        // as 66.93.
        assertEquals("66.93", text(activity.findViewById(R.id.settings_edt_height)));
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_rb_lb)).isChecked());
        // 70 kg shows as 154.32 lb.
        assertEquals("154.32", text(activity.findViewById(R.id.settings_edt_weight)));
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_rb_strideft)).isChecked());
        assertEquals("2.3", text(activity.findViewById(R.id.settings_edt_stride)));
        // Sensitivity 30 shows the low label, the same as position 5 in the dialog.
        assertEquals(app.getString(R.string.settings_low), text(activity.findViewById(R.id.settings_tv_sensitivity)));
        assertEquals(app.getString(R.string.settings_run), text(activity.findViewById(R.id.settings_tv_exercisetype)));
        assertEquals(app.getString(R.string.settings_theme_night), text(activity.findViewById(R.id.settings_tv_theme)));
        // Showing converted values on open does not rewrite the stored height.
        assertEquals("170", SettingsStore.getHeight(app));
    }
}
