package com.selreno.mobologicsdating.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Requests a banner into the screen's AdView; the screen resumes, pauses and destroys it from its
 * own onResume, onPause and onDestroy.
 */
public class GoogleAds {

    private final AdView adView;

    public GoogleAds(Activity activity, AdView adView) {
        this.adView = adView;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("GoogleAds", activity.getClass().getSimpleName() + " banner failed to load: " + errorCode);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void startAdsCall() {
        adView.resume();
    }

    public void stopAdsCall() {
        adView.pause();
    }

    public void destroyAds() {
        adView.destroy();
    }
}
