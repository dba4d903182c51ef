/*
 * Static ad entry points taking an app name or activity; each call returns at once, and no state
 * is kept.
 */
package com.solrivik;

import android.app.Activity;

public class GeneraAds {
    private static final String TAG = "AdsManager";

    public static void start(String appName) {
    }


    public static void configInterstitials(final Activity activity, final boolean autoShowInterstitials,
            final boolean showSkippable) {
    }

    public static void showCachedInterstitial() {
    }

}
