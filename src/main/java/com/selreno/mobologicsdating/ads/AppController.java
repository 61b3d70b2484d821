/*
 * Application subclass that, at process start, triggers the first interstitial ad load and records
 * itself for static access through getInstance.
 */
package com.selreno.mobologicsdating.ads;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class AppController extends MultiDexApplication {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    public static int adCounter = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("PerAppController", "onCreateStart");

        InterstitialAdSingleton.getInstance(this).firstInterstitialLoad();

        // Assigned after the interstitial load, so getInstance returns null until that call
        // returns.
        mInstance = this;

        Log.e("PerAppController", "onCreateEnd");
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

}
