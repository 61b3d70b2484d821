/*
 * Runs once the location settings check succeeds: it asks the fused provider for the last known
 * location, whose outcome is only logged, then starts updates with the given request. The activity
 * stays public so the nested callbacks can reach it through this listener.
 */
package com.selreno.mobologicsdating.activities

import android.os.Looper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener

internal class LocationSettingsListener(val activity : MainActivity, private val locationRequest: LocationRequest) : OnSuccessListener<LocationSettingsResponse> {

    override fun onSuccess(response: LocationSettingsResponse?) {
        activity.log("task on success")

        LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnSuccessListener(LastLocationSuccessListener(this)).addOnFailureListener(LastLocationFailureListener(this))

        // Results arrive on the current thread's looper, and LocationUpdatesCallback removes
        // itself after the first one.
        LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(locationRequest, LocationUpdatesCallback(this), Looper.myLooper())
    }
}
