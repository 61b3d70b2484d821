/*
 * The first getInstance call creates one Tracker, and later calls reuse it. sendScreenAnalytics
 * sets the screen name on that shared tracker and then sends a screen view, so the hit is recorded
 * under that name.
 */
package com.selreno.mobologicsdating.ads;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * One analytics tracker for the whole process; each screen sends a screen view under its name.
 */
public class AnalyticSingletonClass {

    private static AnalyticSingletonClass mInstance;

    private final Tracker tracker;

    private AnalyticSingletonClass(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
    }

    /**
     * Synchronized, so two threads racing on the first call cannot each build a tracker.
     */
    public static synchronized AnalyticSingletonClass getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept instead of the caller's, so a passed activity is not
            // held for the life of the process.
            mInstance = new AnalyticSingletonClass(context.getApplicationContext());
        }
        return mInstance;
    }

    public void sendScreenAnalytics(String screenName) {
        // The name stays set on the shared tracker, so later hits from it carry the same screen
        // until the next call.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
