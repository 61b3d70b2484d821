/*
 * Handles a successful last-location lookup by only logging through the activity; the returned
 * Location, which may be null, is never read.
 */
package com.selreno.mobologicsdating.activities

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener

internal class LastLocationSuccessListener(private val outer: LocationSettingsListener) : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        outer.activity.log("On success lastLocation")
    }
}
