package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request. The ad service is not rebuilt; a request carries nothing.
 */
public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
