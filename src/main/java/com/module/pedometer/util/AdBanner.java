/*
 * Shows a banner ad inside a given RelativeLayout and forwards lifecycle calls to the AdView. The
 * constructor creates the AdView and requests an ad at once. When the ad loads, the container's
 * height is set to the ad's pixel height and the ad replaces whatever the container held, centered
 * horizontally. On failure the height falls back to wrap content. destroy detaches and drops both
 * views, after which the other methods do nothing.
 */
package com.module.pedometer.util;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner {

    private AdView adView;
    private RelativeLayout container;

    private RelativeLayout.LayoutParams layoutParams;

    public AdBanner(final Context context,
                    final RelativeLayout container,
                    AdSize adSize) {

        this.container = container;

        if (adView == null) {
            adView = new AdView(context);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            adView.setAdSize(adSize);

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The callbacks read AdBanner.this.container rather than the captured parameter, so a
            // callback that arrives after destroy finds null and leaves the layout alone.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (AdBanner.this.container != null) {
                        // This relies on the container already having layout params. Any previous
                        // children are removed before the ad is added, so a repeated load does not
                        // add a second copy.
                        AdBanner.this.container.getLayoutParams().height = adView.getAdSize().getHeightInPixels(context);
                        AdBanner.this.container.removeAllViews();
                        AdBanner.this.container.addView(adView, layoutParams);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    if (AdBanner.this.container != null) {
                        try {
                            // Any exception while resetting the height is ignored.
                            AdBanner.this.container.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

         adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    /**
     * Clears and drops the container before destroying the ad, so late callbacks and later pause,
     * resume or loadAd calls become no-ops.
     */
    public void destroy() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public void loadAd() {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
