/*
 * Counts steps as an int in SettingsStore, incrementing it on each step and pushing the new count
 * to a callback, and the constructor pushes the stored count once.
 */
package com.module.pedometer.tracking;

import android.content.Context;

import com.module.pedometer.listener.StepListener;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.util.AppContext;

public class StepCounter implements StepListener {

    private StepCallback listener;

    public StepCounter(StepCallback listener) {
        this.listener = listener;
        publish();
    }

    @Override
    public void onStep() {
        final Context context = AppContext.getContext();
        int steps = SettingsStore.getSteps(context);
        SettingsStore.setSteps(context, ++steps);
        publish();
    }

    /**
     * Public, so callers can push the stored count without a step; a null callback makes it do
     * nothing.
     */
    public void publish() {
        if (listener != null) {
            final Context context = AppContext.getContext();
            listener.accept(SettingsStore.getSteps(context));
        }
    }

    public interface StepCallback {

        void accept(int steps);

    }

}
