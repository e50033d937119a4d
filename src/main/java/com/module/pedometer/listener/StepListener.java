/*
 * Receives one onStep call for each step the detector recognizes.
 */
package com.module.pedometer.listener;

public interface StepListener {
    void onStep();
}
