/*
 * Stand-in for Google Mobile Ads' AdRequest and its error codes.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** There is no ad server: every load ends, on the main looper, with no fill. */
    public static void failWithNoFill(Runnable failure) {
        new Handler(Looper.getMainLooper()).post(failure);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
