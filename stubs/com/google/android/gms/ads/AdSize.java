/*
 * Stand-in for the Google Mobile Ads SDK (not served by the registries here, and an ad service):
 * only the members this app calls. No network, no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** Height in dp of the anchored banner that this stand-in gives. */
    private static final int BANNER_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Keeps the width given in dp, with the fixed banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT_DP);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
