/*
 * Keeps a running distance as a string in SettingsStore, adding a stride-based increment per step
 * and pushing the new total to a callback, and the constructor pushes the stored total once. The
 * stride is reread on each step, so changes apply from the next step.
 */
package com.module.pedometer.tracking;

import android.content.Context;

import com.module.pedometer.listener.StepListener;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.util.AppContext;

public class DistanceAccumulator implements StepListener {

    private DistanceCallback listener;

    public DistanceAccumulator(DistanceCallback listener) {
        this.listener = listener;
        publish();
    }

    private void publish() {
        if (listener != null) {
            final Context context = AppContext.getContext();
            listener.accept(SettingsStore.getDistance(context));
        }
    }

    @Override
    public void onStep() {
        try {
            final Context context = AppContext.getContext();
            final double stride = Double.parseDouble(SettingsStore.getStride(context));

            double distance = Double.parseDouble(SettingsStore.getDistance(context));
            // For example, stride 70 adds 70 * 1e-05 = 0.0007 per step, so 1000 steps add 0.7.
            distance = distance + stride * 1e-05;

            SettingsStore.setDistance(context, String.valueOf(distance));

            publish();
        } catch (Exception e) {
            // invalid stored values leave the total unchanged
        }
    }

    public interface DistanceCallback {

        void accept(String distance);

    }

}
