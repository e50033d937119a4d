/*
 * Turns accelerometer samples into step events. Each sample's three axes are scaled and averaged
 * into one value. A turning point, where the value switches between rising and falling, records a
 * peak or trough. When the latest peak-to-trough distance exceeds the sensitivity setting and is
 * close in size to the previous one, every listener gets onStep.
 */
package com.module.pedometer.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.module.pedometer.listener.StepListener;
import com.module.pedometer.prefs.SettingsStore;

import java.util.ArrayList;

public class StepDetector implements SensorEventListener {

    private Context context = null;

    private float[] avgBuffer = new float[6];
    private float[] coefficients = new float[2];  // These are the main two coefficients

    private float[] signs = new float[6];
    private float[][] history = {new float[6], new float[6]};
    private float[] deltas = new float[6];

    private int lastDirection = -1;

    private ArrayList<StepListener> listeners = new ArrayList<StepListener>();
    private float scale;

    public StepDetector(Context context) {
        this.context = context;
        // scale is 240, and coefficients[1] works out to about -4. A reading of (0, 0, 9.8)
        // therefore averages to (720 - 39.2) / 3 ≈ 226.9.
        this.scale = 480 * 0.5F;

        coefficients[0] = -scale * 0.05098581F;
        coefficients[1] = -scale * 0.016666668F;
    }

    public void addListener(StepListener listener) {
        listeners.add(listener);
    }

    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        synchronized (this) {
            if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
            } else {
                int j = (sensor.getType() == Sensor.TYPE_ACCELEROMETER) ? 1 : 0;
                if (j == 1) {
                    float vSum = 0;
                    for (int i = 0; i < 3; i++) {
                        final float v = scale + event.values[i] * coefficients[j];
                        vSum += v;
                    }

                    int k = 0;
                    float v = vSum / 3;
                    float direction = (v > avgBuffer[k])
                            ? 1 : ((v < avgBuffer[k]) ? -1 : 0);
                    // A sign change means the previous value avgBuffer[k] was an extremum. state 0
                    // stores a trough (the value turned upward) and state 1 stores a peak.
                    if (direction == -signs[k]) {
                        int state = (direction > 0) ? 0 : 1;
                        history[state][k] = avgBuffer[k];

                        float d = Math.abs(history[state][k] - history[1 - state][k]);
                        // The sensitivity is read on every extremum, so a changed setting applies
                        // at once.
                        if (d > SettingsStore.getSensitivity(context)) {
                            // With a previous delta of 9, a new d of 7 counts, since 7 > 6 and 9 >
                            // 7/3, but a d of 5 fails. isNotContra blocks a step at the opposite
                            // extremum from the last counted one, so each cycle counts at most
                            // once.
                            boolean isAlmostAsLargeAsPrevious = d > (deltas[k] * 2 / 3);
                            boolean isPreviousLargeEnough = deltas[k] > (d / 3);
                            boolean isNotContra = (lastDirection != (1 - state));

                            if (isAlmostAsLargeAsPrevious
                                    && isPreviousLargeEnough
                                    && isNotContra) {

                                for (StepListener stepListener : listeners) {
                                    stepListener.onStep();
                                }

                                lastDirection = state;
                            } else {
                                lastDirection = -1;
                            }
                        }
                        // The delta is updated at every turning point, even when it is below the
                        // sensitivity threshold.
                        deltas[k] = d;
                    }
                    signs[k] = direction;
                    avgBuffer[k] = v;
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void clearListeners() {
        listeners.clear();
    }
}
