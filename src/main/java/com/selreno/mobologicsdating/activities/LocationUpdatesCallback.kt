/*
 * Receives fused location updates, stops them after the first result, and stores its coordinates
 * on the activity as strings. It then logs them, opens the profile screen and calls setCity, in
 * that order, so both run after lat and long are set.
 */
package com.selreno.mobologicsdating.activities

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.selreno.mobologicsdating.enums.FragType

internal class LocationUpdatesCallback(private val outer: LocationSettingsListener) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult?) {
        outer.activity.log("On location result")
        // One fix is enough: the updates end with the first result.
        LocationServices.getFusedLocationProviderClient(outer.activity).removeLocationUpdates(this)
        // If the result or its location is null, toString on the null Double gives the text
        // "null", which is what gets stored.
        outer.activity.lat = locationResult?.lastLocation?.latitude.toString()
        outer.activity.long = locationResult?.lastLocation?.longitude.toString()
        outer.activity.log("latitude is : ${outer.activity.lat}")
        outer.activity.log("longitude is : ${outer.activity.long}")
        outer.activity.open(FragType.PROFILE)
        outer.activity.setCity()
    }
}
