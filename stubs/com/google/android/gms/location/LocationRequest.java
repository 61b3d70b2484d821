/*
 * Stand-in for Play services' LocationRequest.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public int getPriority() {
        return priority;
    }

    /**
     * Returns nothing; the library's setter returns the request for chaining.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
