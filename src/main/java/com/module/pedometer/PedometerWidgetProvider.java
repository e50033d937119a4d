/*
 * Drives a home-screen widget that shows the stored step count and has toggle, stop and open-app
 * click targets. A system update makes onUpdate read the saved work state from SettingsStore and
 * broadcast one of four custom actions back to this same provider. onReceive then has buildViews
 * assemble a complete RemoteViews for that action, and pushUpdate sends it to every placed
 * instance. The widget shares the step count and work state with the rest of the app only through
 * SettingsStore, so it shows whatever was last written there.
 */
package com.module.pedometer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.activity.MainActivity;
import com.module.pedometer.util.AppUtils;
import com.module.pedometer.service.ServiceStep;

import kr.co.galbenix.pedometer.R;

public class PedometerWidgetProvider extends AppWidgetProvider {
    /**
     * Sends the same views to every instance of this provider rather than only the ids a caller
     * was given, so all placed widgets show identical state. An empty id array, when no widget is
     * placed, makes this a no-op.
     */
    private void pushUpdate(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, PedometerWidgetProvider.class));
        if (widgetIds != null) {
            for (int i = 0; i < widgetIds.length; i++) {
                manager.updateAppWidget(widgetIds[i], views);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call has to run first. It turns the framework's update broadcast into onUpdate,
        // which sends one of the custom actions below, so both paths end up here.
        super.onReceive(context, intent);

        if (intent != null) {
            String tag = intent.getAction();
            AppUtils.logInfo("[onReceive] " + tag);

            // Only these four actions rebuild the widget. Any other action, including the
            // framework ones already handled by the base class, stops here.
            if ("com.module.pedometer.WIDGET_START".equals(tag) ||
                    "com.module.pedometer.WIDGET_PAUSE".equals(tag) ||
                    "com.module.pedometer.WIDGET_STOP".equals(tag) ||
                    "com.module.pedometer.WIDGET_COUNT".equals(tag)
            ) {
                // buildViews returns null only for tags outside these four, so the null check
                // covers just that branch.
                RemoteViews views = buildViews(context, tag);
                if (views != null) {
                    pushUpdate(context, views);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.logInfo("[WIDGET][onUpdate]");

        // Maps the stored work value to an action: 1 gives WIDGET_START, 2 gives WIDGET_PAUSE, and
        // 0 or any other value gives WIDGET_STOP. Broadcasting here instead of building views
        // keeps a single rendering path in onReceive.
        switch (SettingsStore.getWork(context)) {
            case 1:
                {
                    Intent intent = new Intent(context, PedometerWidgetProvider.class);
                    intent.setAction("com.module.pedometer.WIDGET_START");
                    context.sendBroadcast(intent);
                }
                break;
            case 2:
                {
                    Intent intent = new Intent(context, PedometerWidgetProvider.class);
                    intent.setAction("com.module.pedometer.WIDGET_PAUSE");
                    context.sendBroadcast(intent);
                }
                break;
            case 0:
            default:
                {
                    Intent intent = new Intent(context, PedometerWidgetProvider.class);
                    intent.setAction("com.module.pedometer.WIDGET_STOP");
                    context.sendBroadcast(intent);
                }
        }
    }

    RemoteViews buildViews(Context context, String tag) {
        // A fresh RemoteViews is built each time with every click target and the count text set,
        // because updateAppWidget replaces what the widget showed before.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_app_widget);

        Intent toggle = new Intent(context, ServiceStep.class);
        toggle.setAction("com.module.pedometer.SERVICE_TOGGLE");

        Intent stop = new Intent(context, ServiceStep.class);
        stop.setAction("com.module.pedometer.SERVICE_STOP");

        Intent activity = new Intent(context, MainActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT reuses the PendingIntent that matches the same request code and
        // intent, refreshing its contents on each rebuild instead of creating another one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent piToggle, piStop;
        // From Android 8.0 on, background service starts are restricted, so clicks start
        // ServiceStep as a foreground service there. Older versions use a plain service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            piToggle = PendingIntent.getForegroundService(context, 600, toggle, flags);
            piStop = PendingIntent.getForegroundService(context, 610, stop, flags);
        } else {
            piToggle = PendingIntent.getService(context, 600, toggle, flags);
            piStop = PendingIntent.getService(context, 610, stop, flags);
        }

        PendingIntent piActivity = PendingIntent.getActivity(context, 640, activity, flags);

        views.setOnClickPendingIntent(R.id.widget_rl_pedometer, piActivity);
        views.setOnClickPendingIntent(R.id.widget_iv_toggle, piToggle);
        views.setOnClickPendingIntent(R.id.widget_iv_stop, piStop);
        views.setTextViewText(R.id.widget_tv_steps, String.valueOf(SettingsStore.getSteps(context)));

        // Example: after WIDGET_START the toggle shows the pause icon and stop is shown active.
        // STOP and PAUSE both show play and differ only in whether stop is shown active.
        if ("com.module.pedometer.WIDGET_STOP".equals(tag)) {
            views.setImageViewResource(R.id.widget_iv_toggle, R.drawable.ic_small_play_on);
            views.setImageViewResource(R.id.widget_iv_stop, R.drawable.ic_small_stop_off);
        } else
            if ("com.module.pedometer.WIDGET_START".equals(tag)) {
                views.setImageViewResource(R.id.widget_iv_toggle, R.drawable.ic_small_pause_on);
                views.setImageViewResource(R.id.widget_iv_stop, R.drawable.ic_small_stop_on);
        } else
            if ("com.module.pedometer.WIDGET_PAUSE".equals(tag)) {
                views.setImageViewResource(R.id.widget_iv_toggle, R.drawable.ic_small_play_on);
                views.setImageViewResource(R.id.widget_iv_stop, R.drawable.ic_small_stop_on);
        } else
            if ("com.module.pedometer.WIDGET_COUNT".equals(tag)) {
            // The update replaces the icons too, so they follow the stored work state.
            int work = SettingsStore.getWork(context);
            views.setImageViewResource(R.id.widget_iv_toggle, work == 1 ? R.drawable.ic_small_pause_on : R.drawable.ic_small_play_on);
            views.setImageViewResource(R.id.widget_iv_stop, work == 1 || work == 2 ? R.drawable.ic_small_stop_on : R.drawable.ic_small_stop_off);
        } else {
            // Any other tag yields null, so the caller skips the update entirely.
            return null;
        }

        return views;
    }
}
