package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the device's advertising id service. The services are not rebuilt: asking for the
 * id fails as it does without them.
 */
public class AdvertisingIdClient {

    /**
     * No main-thread check, unlike the real client.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    /** The id the service hands back; none is made here, since asking always fails. */
    public abstract static class Info {
        public abstract String getId();

        public abstract boolean isLimitAdTrackingEnabled();
    }
}
