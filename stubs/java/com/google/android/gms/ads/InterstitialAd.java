package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial. The ad service is not rebuilt: a loaded ad shows
 * nothing, so show() reports the close at once through the listener's onAdClosed().
 */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once, unlike the real, asynchronous load.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
