/*
 * Stand-in for the Google Mobile Ads SDK (not served by the registries here, and an ad service):
 * only the members this app calls. No network, no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain view: loadAd reports a load at once, and nothing is shown. */
public class AdView extends View {

    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
