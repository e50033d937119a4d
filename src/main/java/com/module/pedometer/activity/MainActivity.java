/*
 * Main pedometer screen that shows steps, distance, calories and progress toward the step goal,
 * and sends start, pause and stop commands to ServiceStep. On start it starts and binds the
 * service, and on stop it unbinds. Service callbacks arrive through onEvent and onStateChanged and
 * are posted as messages to MainHandler. dispatchMessage then re-reads the stored totals from
 * SettingsStore and updates the views. The work state kept in SettingsStore (0 stopped, 1
 * counting, 2 paused) decides the button icons, the back-key behaviour, and whether the service is
 * stopped when the activity is destroyed.
 */
package com.module.pedometer.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.AnimationStateChangedListener;
import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.module.pedometer.PedometerWidgetProvider;
import com.module.pedometer.listener.EventListener;
import com.module.pedometer.dialog.ConfirmDialog;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.service.ServiceStep;
import com.module.pedometer.util.AppUtils;

import java.lang.ref.WeakReference;

import kr.co.galbenix.pedometer.R;

//메인화면, 서비스와의 1:1 통신
public class MainActivity extends BaseActivity implements View.OnClickListener, ServiceConnection, EventListener {

    /**
     * Message.what codes used only between this activity's callbacks and its own MainHandler.
     */
    private static final int MSG_UPDATE_STEPS = 400;
    private static final int MSG_UPDATE_DISTANCE = 410;
    private static final int MSG_UPDATE_CALORIES = 420;
    private static final int MSG_START_STOP_COUNTING = 430;
    private static final int MSG_STATE_CHANGED = 440;

    private TextView stepsText;
    private TextView distanceText;
    private TextView caloriesText;
    private TextView distanceUnitText;
    private ImageView toggleButton;
    private ImageView stopButton;
    private CircleProgressView progressView;
    /**
     * Null until onServiceConnected runs, and reset to null on disconnect and in onStop, so each
     * use must check for null first.
     */
    private ServiceStep.LocalBinder stepService;
    /**
     * Holds the result of bindService, so onStop only unbinds a connection that was actually made.
     */
    private boolean bound = false;
    private MainHandler handler = null;

    /**
     * Tracks the double-press-to-exit state; onResume clears both fields so a press made before
     * leaving the screen doesn't count.
     */
    private boolean backPressedOnce = false;
    private long lastBackPressTime = -1;

    /**
     * Exiting takes two presses only while stopped; when counting or paused, back goes straight to
     * the default handling.
     */
    @Override
    public void onBackPressed() {
        if (SettingsStore.getWork(this) == 0) {
            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - lastBackPressTime;

            // Pressing at t=0 and again at t=2500 ms exits. A second press at t=4000 ms instead
            // shows the toast again and restarts the 3000 ms window from 4000.
            if (backPressedOnce && timeDifference < 3000) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                lastBackPressTime = currentTime;

                Toast.makeText(this, R.string.toast_backpressed, Toast.LENGTH_SHORT).show();
                // The first press also animates the ring down to 0; onResume restores the real
                // value.
                progressView.setValueAnimated(0);
            }
        } else
            super.onBackPressed();
    }

    // Counting state: 0 = stopped, 1 = counting, 2 = paused
    @Override
    public void onClick(View src) {

        // The icons change before the service is called, so if the service isn't connected yet the
        // icons update but no command is sent.
        if (src.getId() == R.id.main_iv_toggle) {
            int state = SettingsStore.getWork(this);
            if (state == 0) {
                toggleButton.setImageResource(R.drawable.ic_big_pause_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);

                if (stepService != null) {
                    stepService.getService().startCounting();
                }
            } else if (state == 1) {
                stopButton.setImageResource(R.drawable.ic_big_stop_on);
                toggleButton.setImageResource(R.drawable.ic_big_play_on);

                if (stepService != null) {
                    stepService.getService().pause();
                }
            } else if (state == 2) {
                toggleButton.setImageResource(R.drawable.ic_big_pause_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);

                if (stepService != null) {
                    // From paused, start resumes with the counters that startCounting built in the
                    // stopped case.
                    stepService.getService().start();
                }
            }

        } else if (src.getId() == R.id.main_iv_stop) {
            // Stop does nothing while already stopped (state 0).
            if (SettingsStore.getWork(this) == 2 || SettingsStore.getWork(this) == 1) {
                toggleButton.setImageResource(R.drawable.ic_big_play_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_off);

                if (stepService != null) {
                    stepService.getService().stop();
                }

                // Only the views are zeroed here; the stored totals are not written by this
                // method.
                stepsText.setText("0");
                distanceText.setText("0");
                caloriesText.setText("0");
                progressView.setValue(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Created on the UI thread in onCreate, so its messages run on the main looper, where
        // touching views is allowed.
        handler = new MainHandler(this);

        bindToolbar(R.id.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(" " + getString(R.string.toolbar_title));
            actionBar.setLogo(R.drawable.ic_run);
        }

        this.progressView = findViewById(R.id.circle_progress_view);
        this.progressView.setBarColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null), ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        this.progressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(final float v) {
            }
        });
        // The "Loading..." text appears only while the ring spins; the listener below switches
        // between text and percent modes.
        this.progressView.setShowTextWhileSpinning(true);
        this.progressView.setText("Loading...");

        this.progressView.setOnAnimationStateChangedListener(
                new AnimationStateChangedListener() {
                    @Override
                    public void onAnimationStateChanged(final AnimationState animationState) {
                        // Spinning shows the text label without a unit; every other listed state
                        // shows the percent value with its unit.
                        switch (animationState) {
                            case IDLE:
                            case ANIMATING:
                            case START_ANIMATING_AFTER_SPINNING:
                                progressView.setTextMode(TextMode.PERCENT); // show percent if not spinning
                                progressView.setUnitVisible(true);
                                break;
                            case SPINNING:
                                progressView.setTextMode(TextMode.TEXT); // show text while spinning
                                progressView.setUnitVisible(false);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        this.stepsText = findViewById(R.id.main_tv_steps);
        this.distanceText = findViewById(R.id.main_tv_distance);
        this.caloriesText = findViewById(R.id.main_tv_calories);
        this.distanceUnitText = findViewById(R.id.main_tv_distanceunit);

        this.toggleButton = findViewById(R.id.main_iv_toggle);
        this.stopButton = findViewById(R.id.main_iv_stop);

        stopButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The service is stopped only when counting is off; when counting or paused, it keeps
        // running after the activity is gone.
        if (SettingsStore.getWork(this) == 0) {
            stopService(new Intent(this, ServiceStep.class));
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning false for home leaves the event unhandled, and it doesn't reach super either.
        if (menuItem.getItemId() == android.R.id.home) {
            return false;
        } else if (menuItem.getItemId() == R.id.menu_chart) {
            Intent intent = new Intent(MainActivity.this, GraphActivity.class);
            startActivity(intent);
            return true;
        } else if (menuItem.getItemId() == R.id.menu_reset) {
            showResetDialog();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_setting) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        backPressedOnce = false;
        lastBackPressTime = -1;

        int goal = SettingsStore.getGoal(this);
        // Percent of goal, truncated to two decimals: 2345 steps with goal 6000 gives 0.3908 ×
        // 10000 = 3908.33, then 3908, then 39.08. With goal 0 the float division gives Infinity,
        // which clamps to 100, or NaN when steps are also 0, which casts to 0.
        float percent = (int) ((SettingsStore.getSteps(this) * 1000f / (goal * 1000f) * 10000f)) / 100f;
        if (percent > 100)
            percent = 100;
        progressView.setValue(percent);
        progressView.setTextMode(TextMode.PERCENT); // show percent if not spinning

        String distanceUnit = SettingsStore.getUnitDistance(this);
        distanceUnitText.setText(distanceUnit);

        stepsText.setText(String.valueOf(SettingsStore.getSteps(this)));
        // Distance is stored as a string. The 0.621371 miles-per-kilometre factor treats it as
        // kilometres whenever the unit setting is "mile".
        double distance = Double.parseDouble(SettingsStore.getDistance(this));
        if (distanceUnit.equals("mile")) {
            distance = distance * 0.621371;
        }
        // Truncates rather than rounds to two decimals: 3.4567 becomes 345.67, then 345, then
        // 3.45.
        float fDistance = (int) (distance * 100) / 100f;
        distanceText.setText(String.valueOf(fDistance));

        float fCalories = (int) (Double.parseDouble(SettingsStore.getCalories(this)) * 100) / 100f;
        caloriesText.setText(String.valueOf(fCalories));

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        stepService = (ServiceStep.LocalBinder) service;

        // The listener is set before the state message is posted, so callbacks from the service
        // reach this activity from then on.
        stepService.getService().setListener(this);

        // Posted rather than handled inline, so the stored work state is re-applied to the service
        // after this callback returns.
        handler.sendEmptyMessage(MSG_START_STOP_COUNTING);
    }

    /**
     * Only the binder is dropped; bound stays true, so onStop still unbinds.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppUtils.logInfo("[onServiceDisconnected]");
        stepService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, ServiceStep.class);
        // The service is started as well as bound, so it keeps running after onStop unbinds it.
        startService(intent);
        bound = bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logInfo("[onStop]");
        // unbindService is called only while bound, even before the service connects, since
        // unbinding a connection that is not bound throws.
        if (bound) {
            unbindService(this);
            bound = false;
            stepService = null;
        }
    }

    @Override
    public void onStateChanged(int state) {
        // The new state goes in arg1; arg2 is unused.
        handler.sendMessage(handler.obtainMessage(MSG_STATE_CHANGED, state, -1));
    }

    // Event types: 1150 = steps, 1151 = distance, 1152 = calories
    @Override
    public void onEvent(int eventType, String data) {
        // Each parse also acts as a filter: data that isn't numeric throws NumberFormatException
        // and no message is sent. Unknown event types are ignored.
        try {
            if (eventType == 1150) {
                handler.sendMessage(handler.obtainMessage(MSG_UPDATE_STEPS, Integer.parseInt(data), 0));
            } else if (eventType == 1151) {

                // Distance is scaled by 1000 into an int arg, but dispatchMessage reads the stored
                // distance rather than arg1.
                handler.sendMessage(handler.obtainMessage(MSG_UPDATE_DISTANCE, (int) (Double.parseDouble(data) * 1000), 0));
            } else if (eventType == 1152) {
                handler.sendMessage(handler.obtainMessage(MSG_UPDATE_CALORIES, (int) Double.parseDouble(data), 0));
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed activity alive; once it
     * is collected, its messages are dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MainActivity activity = activityRef.get();

            if (activity != null) {
                activity.dispatchMessage(message);
            }
        }
    }

    /**
     * The update branches ignore the message args and re-read SettingsStore, so the views show
     * whatever the store holds when the message runs.
     */
    private void dispatchMessage(Message message) {
        if (message.what == MSG_UPDATE_STEPS) {
            int goal = SettingsStore.getGoal(this);
            int step = SettingsStore.getSteps(this);
            // Same formula and 100 clamp as in onResume, so the ring matches after a resume or a
            // live update.
            float percent = (int) ((step * 1000f / (goal * 1000f) * 10000f)) / 100f;
            if (percent > 100)
                percent = 100;
            stepsText.setText(String.valueOf(step));
            progressView.setValue(percent);
        } else if (message.what == MSG_UPDATE_DISTANCE) {
            String distanceUnit = SettingsStore.getUnitDistance(this);
            double distance = Double.parseDouble(SettingsStore.getDistance(this));
            if (distanceUnit.equals("mile")) {
                distance = distance * 0.621371;
            }
            float fDistance = (int) (distance * 100) / 100f;
            distanceText.setText(String.valueOf(fDistance));
        } else if (message.what == MSG_UPDATE_CALORIES) {
            float fCalories = (int) (Double.parseDouble(SettingsStore.getCalories(this)) * 100) / 100f;
            caloriesText.setText(String.valueOf(fCalories));
        } else if (message.what == MSG_START_STOP_COUNTING) {
            // Re-applies the stored state to a newly connected service: 0 stops it, 1 starts it, 2
            // pauses it.
            int state = SettingsStore.getWork(this);
            if (state == 0) {
                if (stepService != null) {
                    stepService.getService().stop();
                }
            } else if (state == 1) {
                if (stepService != null) {
                    stepService.getService().start();
                }
            } else if (state == 2) {
                if (stepService != null) {
                    stepService.getService().pause();
                }
            }
        } else if (message.what == MSG_STATE_CHANGED) {
            // Icon sets follow the ones onClick uses: play with a greyed stop when stopped, pause
            // with an active stop when counting, and play with an active stop when paused.
            int state = message.arg1;
            if (state == 0) {
                toggleButton.setImageResource(R.drawable.ic_big_play_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_off);
            } else if (state == 1) {
                toggleButton.setImageResource(R.drawable.ic_big_pause_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);
            } else if (state == 2) {
                toggleButton.setImageResource(R.drawable.ic_big_play_on);
                stopButton.setImageResource(R.drawable.ic_big_stop_on);
            }
        }
    }

    /**
     * Holds the activity weakly so the dialog fragment, which can outlive it, doesn't keep it
     * alive.
     */
    private static class ResetDialogClickListener implements DialogInterface.OnClickListener {
        WeakReference<MainActivity> activityRef;

        ResetDialogClickListener(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.onResetConfirmed(dialog, which);
            }
        }
    }

    /**
     * Looks up the dialog by tag so repeated taps don't stack a second copy over one that is
     * already shown.
     */
    private void showResetDialog() {
        ConfirmDialog alertDialog =
                (ConfirmDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RESET");

        if (alertDialog == null) {
            alertDialog = ConfirmDialog.newInstance(R.string.action_label_reset, R.string.dialogalert_refreshdata, R.string.dialog_btn_ok, R.string.dialog_btn_cancel, false);
            alertDialog.show(getSupportFragmentManager(), "TAG_DIALOG_RESET");
        }
        // The listener is set on both paths, so a dialog found in the fragment manager also
        // reports to this activity instance.
        alertDialog.setListener(new ResetDialogClickListener(this));
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Clears the stored totals, writing distance and calories as the string "0" in the
            // same format onResume parses.
            SettingsStore.setSteps(this, 0);
            SettingsStore.setDistance(this, "0");
            SettingsStore.setCalories(this, "0");

            stepsText.setText("0");
            distanceText.setText("0");
            caloriesText.setText("0");
            progressView.setValue(0);

            // An explicit broadcast with the WIDGET_COUNT action sent to PedometerWidgetProvider
            // after the stored totals are cleared.
            Intent intent = new Intent(this, PedometerWidgetProvider.class);
            intent.setAction("com.module.pedometer.WIDGET_COUNT");
            sendBroadcast(intent);

        }

        // Dismisses the dialog on any button, not only after a confirmed reset.
        dialog.dismiss();
    }

}
