// Stand-in for Google's Mobile Ads SDK, which no registry here serves: onAdLoaded() reports a loaded
// banner.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
