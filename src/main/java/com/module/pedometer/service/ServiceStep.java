/*
 * Runs step counting as a foreground service, driven by start, pause, toggle and stop intents or
 * by direct calls from a bound client. startCounting attaches a fresh StepCounter,
 * DistanceAccumulator and CalorieAccumulator to one StepDetector fed by the accelerometer. Their
 * callbacks forward values to the single EventListener set by the client, refresh the widget and
 * raise a goal notification. The walking, paused or stopped state lives in SettingsStore, so each
 * action and the foreground notification read it back from there rather than from a field. A
 * partial wake lock is held only while walking.
 */
package com.module.pedometer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.module.pedometer.PedometerWidgetProvider;
import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.listener.EventListener;
import com.module.pedometer.data.WalkData;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.tracking.CalorieAccumulator;
import com.module.pedometer.tracking.DistanceAccumulator;
import com.module.pedometer.tracking.StepCounter;
import com.module.pedometer.tracking.WalkDatabase;
import com.module.pedometer.util.AppContext;
import com.module.pedometer.util.AppUtils;
import com.module.pedometer.util.StepDetector;

import kr.co.galbenix.pedometer.R;

public class ServiceStep extends Service {

    /**
     * These state values are persisted through SettingsStore.setWork.
     */
    private static final int STEPCOUNTER_STOP = 0;
    private static final int STEPCOUNTER_WALK = 1;
    private static final int STEPCOUNTER_PAUSE = 2;

    /**
     * Codes passed as the target argument of EventListener.onEvent so the client can tell which
     * value changed. Steps arrive as a decimal count, and distance and calories arrive as the
     * accumulators' strings.
     */
    private static final int MSG_VALUE_STEPS = 1150;
    private static final int MSG_VALUE_DISTANCE = 1151;
    private static final int MSG_VALUE_CALORIE = 1152;

    /** BINDER */
    private final IBinder binder = new LocalBinder();
    /**
     * Hands the service instance itself to clients in the same process, which then call
     * setListener and the start, pause and stop methods directly.
     */
    public class LocalBinder extends Binder {
        public ServiceStep getService() {
            return ServiceStep.this;
        }
    }

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Only one listener is kept, and setting another replaces it. Every use below checks it for
     * null because the service also runs with no client bound.
     */
    private EventListener listener;

    // 센서
    private StepDetector stepDetector = null;
    private SensorManager sensorManager = null;
    private Sensor stepSensor = null;

    @Override
    public void onCreate() {
        AppUtils.logInfo("[SERVICE] onCreate");
        super.onCreate();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        stepDetector = new StepDetector(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        stopSelf();

        AppUtils.logInfo("[SERVICE] onDestroy");
        // Saves any active session and resets the stored state, so destroying the service does not
        // leave the state stored as walking or paused.
        stop();

        sensorManager = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            AppUtils.logInfo("[onStartCommand] ACTION = " + action);

            if ("com.module.pedometer.SERVICE_START".equals(action)) {
                startCounting();
            } else if ("com.module.pedometer.SERVICE_PAUSE".equals(action)) {
                pause();
            } else if ("com.module.pedometer.SERVICE_TOGGLE".equals(action)) {
                // Toggle follows the stored state. Walking pauses, paused resumes with the
                // existing counters through start, and stopped or any other value begins a new
                // session with fresh counters.
                int state = SettingsStore.getWork(this);
                if (state == STEPCOUNTER_WALK) {
                    pause();
                } else if (state == STEPCOUNTER_PAUSE) {
                    start();
                } else {
                    startCounting();
                }
            } else if ("com.module.pedometer.SERVICE_STOP".equals(action)) {
                // Stop acts only when a session is walking or paused, so a stop intent while
                // already stopped does nothing.
                int state = SettingsStore.getWork(this);
                if (state == STEPCOUNTER_WALK || state == STEPCOUNTER_PAUSE) {
                    stop();
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it until a
        // new intent is delivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private StepCounter stepCounter;
    private DistanceAccumulator distanceAccumulator;
    private CalorieAccumulator calorieAccumulator;

    /**
     * Runs on each counted step with the running total. The goal notification fires only when the
     * total equals the goal exactly, so with a goal of 5000 it fires at step 5000 and not at 5001.
     * It uses ID 3012, which differs from the foreground ID 2012, so it does not replace the
     * ongoing notification.
     */
    private StepCounter.StepCallback stepCountCallback = new StepCounter.StepCallback() {
        @Override
        public void accept(int steps) {
            Context context = AppContext.getContext();
            if (SettingsStore.isGoalNotification(context)) {
                int goal = SettingsStore.getGoal(context);
                if (steps == goal) {
                    // Notification
                    String message = getString(R.string.notification_goalachieve);
                    Notification notification = AppUtils.buildNotification(context, message, message, false);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(3012, notification);
                }
            }

            // Update Widget
            Intent widgetIntent = new Intent(context, PedometerWidgetProvider.class);
            widgetIntent.setAction("com.module.pedometer.WIDGET_COUNT");
            sendBroadcast(widgetIntent);

            if (listener != null) listener.onEvent(MSG_VALUE_STEPS, String.valueOf(steps));
        }
    };

    /**
     * Distance and calorie callbacks pass the accumulator's string through unchanged.
     */
    private DistanceAccumulator.DistanceCallback distanceCallback = new DistanceAccumulator.DistanceCallback() {
        @Override
        public void accept(String value) {
            if (listener != null) listener.onEvent(MSG_VALUE_DISTANCE, value);
        }
    };

    private CalorieAccumulator.CalorieCallback calorieCallback = new CalorieAccumulator.CalorieCallback() {
        @Override
        public void accept(String value) {
            if (listener != null) listener.onEvent(MSG_VALUE_CALORIE, value);
        }
    };

    /** START COUNT */
    public void startCounting() {
        // Begins a new session. The state is stored first so that buildNotification further down
        // shows the walking icon and text.
        SettingsStore.setWork(this, STEPCOUNTER_WALK);
        if (listener != null) listener.onStateChanged(STEPCOUNTER_WALK);

        // Clearing the detector's listeners before adding the three new consumers keeps counters
        // from an earlier session from also receiving steps, which would send duplicate events to
        // the client.
        if (stepDetector == null) stepDetector = new StepDetector(this);
        else stepDetector.clearListeners();

        if (sensorManager == null) sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        stepCounter = new StepCounter(this.stepCountCallback);
        stepDetector.addListener(stepCounter);

        distanceAccumulator = new DistanceAccumulator(this.distanceCallback);
        stepDetector.addListener(distanceAccumulator);

        calorieAccumulator = new CalorieAccumulator(this.calorieCallback);
        stepDetector.addListener(calorieAccumulator);

        // StepDetector turns raw accelerometer samples, delivered at the fastest rate, into steps.
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(stepDetector, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);

        Intent intent = new Intent(this, PedometerWidgetProvider.class);
        intent.setAction("com.module.pedometer.WIDGET_START");
        sendBroadcast(intent);

        // startForeground with ID 2012 shows the ongoing notification. Pause reuses the same ID,
        // so the notification is replaced rather than duplicated.
        startForeground(2012, buildNotification());

        // The partial wake lock keeps the CPU running so samples keep arriving with the screen
        // off.
        acquireWakeLock();
    }

    /** START, PAUSE 상태일때 start */
    public void start() {
        // A new instance, as after the process was killed while paused, has no counters yet.
        if (stepCounter == null) {
            startCounting();
            return;
        }
        // Resumes a paused session. The existing counters are still attached to the detector, so
        // their totals continue from where they stopped.
        SettingsStore.setWork(this, STEPCOUNTER_WALK);
        if (listener != null) listener.onStateChanged(STEPCOUNTER_WALK);

        // stepSensor is only assigned in startCounting, so it is fetched here if still null.
        if (stepSensor == null) stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(stepDetector, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);

        Intent intent = new Intent(this, PedometerWidgetProvider.class);
        intent.setAction("com.module.pedometer.WIDGET_START");
        sendBroadcast(intent);

        startForeground(2012, buildNotification());

        acquireWakeLock();
    }

    /**
     * Pausing only unregisters the detector from the sensor and keeps the counters for start. The
     * foreground notification is rebuilt under the same ID so it shows the play icon. The wake
     * lock is released because no samples are needed.
     */
    public void pause() {
        SettingsStore.setWork(this, STEPCOUNTER_PAUSE);
        if (listener != null) listener.onStateChanged(STEPCOUNTER_PAUSE);
        if (sensorManager != null) sensorManager.unregisterListener(stepDetector);

        Intent intent = new Intent(this, PedometerWidgetProvider.class);
        intent.setAction("com.module.pedometer.WIDGET_PAUSE");
        sendBroadcast(intent);

        startForeground(2012, buildNotification());

        releaseWakeLock();
    }

    /**
     * Ends the session. If walking or paused, a WalkData record is built from the totals stored in
     * SettingsStore and added to WalkDatabase. The steps are stored as a decimal string, and the
     * time is when stop runs, not when the session began.
     */
    public void stop() {
        int state = SettingsStore.getWork(this);
        AppUtils.logInfo("[SERVICESTEP][stop] STATE = " + state);
        if (state == STEPCOUNTER_WALK || state == STEPCOUNTER_PAUSE) {
            WalkData walk = new WalkData();
            walk.setType(SettingsStore.getExerciseType(this));
            walk.setSteps(String.valueOf(SettingsStore.getSteps(this)));
            walk.setDistance(SettingsStore.getDistance(this));
            walk.setCalories(SettingsStore.getCalories(this));
            walk.setTime(System.currentTimeMillis());

            WalkDatabase.getInstance().addWalk(walk);
        }

        SettingsStore.setWork(this, STEPCOUNTER_STOP);
        if (listener != null) listener.onStateChanged(STEPCOUNTER_STOP);

        if (sensorManager != null) sensorManager.unregisterListener(stepDetector);

        Intent intent = new Intent(this, PedometerWidgetProvider.class);
        intent.setAction("com.module.pedometer.WIDGET_STOP");
        sendBroadcast(intent);

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        // The stored totals are zeroed only after the record above was built from them; reversing
        // this order would save a walk of zero.
        SettingsStore.setSteps(this, 0);
        SettingsStore.setDistance(this, "0");
        SettingsStore.setCalories(this, "0");

        releaseWakeLock();
    }

    /** wakeLock 해제 */
    private void releaseWakeLock() {
        // Releases only if held, then drops the reference so that acquireWakeLock creates a new
        // lock. Calling it with no lock does nothing.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }
    
    void acquireWakeLock() {
        // Reuses an existing lock and acquires it only when not already held, so repeated starts
        // do not stack acquisitions. powerManager is set in onCreate, so this needs onCreate to
        // have run.
        if (wakeLock == null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceStep");

        if (!wakeLock.isHeld()) wakeLock.acquire();
        else AppUtils.logInfo("[acquireWakeLock] wake lock is already acquired.");
    }

    /**
     * Builds the foreground notification from the stored state. Walking shows the pause icon and
     * running text, and paused shows the play icon and paused text. In the stopped state the
     * message stays empty and the icon resource stays 0.
     */
    public Notification buildNotification() {
        String title = getString(R.string.toolbar_title);

        String message = "";
        int drawable = 0;
        int state = SettingsStore.getWork(this);
        if (state == STEPCOUNTER_WALK) {
            drawable = R.drawable.ic_small_pause_on;
            message = getString(R.string.notification_run);
        } else if (state == STEPCOUNTER_PAUSE) {
            drawable = R.drawable.ic_small_play_on;
            message = getString(R.string.notification_pause);
        }

        Context context = AppContext.getContext();
        // The toggle and stop buttons send intents back to this service with actions handled in
        // onStartCommand, and tapping the body opens MainActivity. Each PendingIntent has its own
        // request code, and FLAG_UPDATE_CURRENT updates an existing one in place.
        Intent iToggle = new Intent(context, ServiceStep.class);
        iToggle.setAction("com.module.pedometer.SERVICE_TOGGLE");
        Intent iStop = new Intent(context, ServiceStep.class);
        iStop.setAction("com.module.pedometer.SERVICE_STOP");
        Intent iStart = new Intent(context, MainActivity.class);

        PendingIntent pToggle = PendingIntent.getService(context, 1300, iToggle, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pStop = PendingIntent.getService(context, 1310, iStop, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pStart = PendingIntent.getActivity(context, 1340, iStart, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_pedometer);
        contentView.setTextViewText(R.id.tv_message, message);
        contentView.setImageViewResource(R.id.iv_toggle, drawable);
        contentView.setOnClickPendingIntent(R.id.iv_toggle, pToggle);
        contentView.setOnClickPendingIntent(R.id.iv_stop, pStop);

        NotificationCompat.DecoratedCustomViewStyle customViewStyle = new NotificationCompat.DecoratedCustomViewStyle();

        Notification notification;
        // On Android O and later, the notification goes to the message channel created by
        // NotificationChannelHelper and is colorized. Older versions take no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, "message")
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(ResourcesCompat.getColor(getResources(), R.color.bg_notification, null))
                    .setColorized(true)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setAutoCancel(true)
                    .setContentIntent(pStart)
                    .setCustomContentView(contentView)
                    .setStyle(customViewStyle)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setAutoCancel(true)
                    .setContentIntent(pStart)
                    .setCustomContentView(contentView)
                    .setStyle(customViewStyle)
                    .build();
        }
        return  notification;
    }

}
