package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener. c() is the ad's close; the others do nothing here.
 */
public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
