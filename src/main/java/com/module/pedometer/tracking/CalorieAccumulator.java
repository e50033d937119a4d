/*
 * Keeps a running calorie total as a string in SettingsStore, adding one increment per step and
 * pushing the new total to a callback, and the constructor pushes the stored total once. Weight,
 * stride and exercise type are reread on every step, so a settings change takes effect from the
 * next step.
 */
package com.module.pedometer.tracking;

import android.content.Context;

import com.module.pedometer.listener.StepListener;
import com.module.pedometer.prefs.SettingsStore;
import com.module.pedometer.util.AppContext;

public class CalorieAccumulator implements StepListener {

    /**
     * The run factor applies only when the type equals "run" exactly; every other type uses the
     * walk factor.
     */
    private static double walkFactor = 0.708, runFactor =1.02784823;
    private CalorieCallback listener;

    public CalorieAccumulator(CalorieCallback listener) {
        this.listener = listener;
        publish();
    }

    private void publish() {
        if (listener != null) {
            final Context context = AppContext.getContext();
            listener.accept(SettingsStore.getCalories(context));
        }
    }

    @Override
    public void onStep() {
        try {
            final Context context = AppContext.getContext();
            final String exerciseType = SettingsStore.getExerciseType(context);
            final double weight = Double.parseDouble(SettingsStore.getWeight(context));
            final double stride = Double.parseDouble(SettingsStore.getStride(context));
            // A null exercise type throws here, and the catch block absorbs it like a parse
            // failure.
            final double factor = exerciseType.equals("run") ? runFactor : walkFactor;

            double calorie = Double.parseDouble(SettingsStore.getCalories(context));
            // For example, weight 70, stride 70 and walking add 70 * 0.708 * 70 / 100000 =
            // 0.034692 per step.
            calorie += weight * factor * stride / 100000.0;
            SettingsStore.setCalories(context, String.valueOf(calorie));

            publish();
        } catch (Exception e) {
            // invalid stored values leave the total unchanged
        }
    }

    public interface CalorieCallback {

        void accept(String calorie);

    }

}
