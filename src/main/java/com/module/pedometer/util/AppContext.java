/*
 * Holds one shared application Context in a lazily created singleton. Only the first getInstance
 * call's context is kept. getContext requires getInstance to have run first.
 */
package com.module.pedometer.util;

import android.content.Context;

public class AppContext {

    private static volatile AppContext instance;
    private Context context;

    public AppContext(Context context) {
        this.context = context;
    }

    public static AppContext getInstance(Context context) {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) instance = new AppContext(context);
            }
        }
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }
}
