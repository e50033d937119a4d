/*
 * Stand-in for the Google Mobile Ads SDK (not served by the registries here, and an ad service):
 * only the members this app calls. No network, no ad content.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
