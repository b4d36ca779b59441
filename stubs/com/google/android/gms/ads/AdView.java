// Stand-in for Google's Mobile Ads SDK, which no registry here serves: the banner fetches nothing
// and reports each load as done once the main thread is free.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View here, whereas the SDK's AdView is a ViewGroup that holds the banner it loads.
 */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Always reports success and never calls onAdFailedToLoad. In the SDK, a load with no
        // network or no ad to fill reports a failure instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }
}
