// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: only the calls the app
// makes, doing nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
