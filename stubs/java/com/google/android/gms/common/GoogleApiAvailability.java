package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the device's Play services check. The services are not rebuilt: it answers 1,
 * services missing.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Fixed answer ignoring context; the real class checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
