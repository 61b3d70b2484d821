package com.selreno.mobologicsdating.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad for the whole process, built on the application context; a closed ad is
 * followed by a new load, so the next show finds one ready.
 */
public class InterstitialAdSingleton {

    private static InterstitialAdSingleton mInstance;

    private final InterstitialAd interstitialAd;

    private InterstitialAdSingleton(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("InterstitialAd", "failed to load: " + errorCode);
            }
        });
    }

    /**
     * The context may be a fragment's, which is null once it is detached; the application then
     * stands in for it.
     */
    public static synchronized InterstitialAdSingleton getInstance(Context context) {
        if (mInstance == null) {
            Context application = context != null ? context.getApplicationContext() : AppController.getInstance();
            mInstance = new InterstitialAdSingleton(application);
        }
        return mInstance;
    }

    public void firstInterstitialLoad() {
        loadInterstitial();
    }

    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
