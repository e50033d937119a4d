/*
 * Callback interface for the step service's value updates and state changes.
 */
package com.module.pedometer.listener;

public interface EventListener {
    void onEvent(int target, String value);
    void onStateChanged(int state);
}
