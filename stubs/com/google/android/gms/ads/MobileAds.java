// Stand-in for Google's Mobile Ads SDK, which no registry here serves: it starts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
