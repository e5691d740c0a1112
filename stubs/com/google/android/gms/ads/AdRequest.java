/*
 * Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which no registry here
 * serves. It only lets the app's ad code run: no network, no real ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
