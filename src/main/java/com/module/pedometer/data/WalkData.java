package com.module.pedometer.data;

/**
 * One stored walk as WalkDatabase reads and writes it: steps, distance and calories are kept as
 * strings, and the time in milliseconds.
 */
public class WalkData {

    private String type;
    private String steps;
    private String distance;
    private String calories;
    private long time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
