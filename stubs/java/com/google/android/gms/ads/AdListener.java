package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener; each callback does nothing here.
 */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdClosed() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
