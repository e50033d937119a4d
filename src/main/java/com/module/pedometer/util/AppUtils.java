/*
 * Static helpers for app-wide tasks: reading the version name, choosing the night mode and
 * building a plain notification that opens MainActivity. ServiceStep uses buildNotification for
 * its goal message.
 */
package com.module.pedometer.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.module.pedometer.activity.MainActivity;

import kr.co.galbenix.pedometer.R;

public class AppUtils implements TextToSpeech.OnInitListener {

    /**
     * Returns the package's version name, or an empty string when the context is null or the
     * lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            if (context != null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            }
        } catch (Exception ignored) {

        }
        return "";
    }

    public static void logError(String message) {
    }

    public static void logInfo(String message) {
    }

    /**
     * 0 forces light mode and 1 forces dark mode. Any other value follows the system, but only
     * above Android P; on older versions the current mode is left unchanged.
     */
    public static void setNightMode(int nightMode) {
        if (nightMode == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (nightMode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }
    }

    /**
     * Builds a notification whose tap opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. The
     * noncancellable flag sets it as ongoing, and auto-cancel removes it once tapped. On Android O
     * and later it uses the message channel.
     */
    public static Notification buildNotification(Context context,
                                                 String message,
                                                 String ticker,
                                                 boolean noncancellable) {
        String title = context.getString(R.string.toolbar_title);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 660, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, "message")
                    .setOngoing(noncancellable)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                    .setOngoing(noncancellable)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            // Before Android O there is no channel, so the default sound is added to the
            // notification itself.
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        return notification;
    }

    @Override
    public void onInit(int status) {

    }
}
