/*
 * Creates the low-importance message channel on Android O and later. ServiceStep and AppUtils post
 * to this channel, so it must exist before they notify on those versions. The channel has a yellow
 * light and private lockscreen visibility, and its name and description come from string
 * resources.
 */
package com.module.pedometer.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import kr.co.galbenix.pedometer.R;

public class NotificationChannelHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(
                "message",
                context.getString(R.string.notification_channel_message_title),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationChannel.setDescription(context.getString(R.string.notification_channel_message_description));
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.YELLOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(notificationChannel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
