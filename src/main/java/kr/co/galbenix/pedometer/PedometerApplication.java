/*
 * Runs once when the app process starts, creating the notification channel on Android 8.0 or later
 * and applying the saved theme as the night mode.
 */
package kr.co.galbenix.pedometer;

import android.app.Application;
import android.os.Build;

import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.util.AppContext;
import com.module.pedometer.util.AppUtils;
import com.module.pedometer.util.NotificationChannelHelper;

public class PedometerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppContext.getInstance(this);

        // Notification channels exist only from API 26, so creation is skipped on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createChannel(this);
        }

        // 저장된 테마 설정 적용
        AppUtils.setNightMode(SettingsStore.getTheme(this));
    }
}
