/*
 * Logs the exception message when the last-location lookup fails, using the activity held by the
 * settings listener.
 */
package com.selreno.mobologicsdating.activities

import com.google.android.gms.tasks.OnFailureListener

internal class LastLocationFailureListener(private val outer: LocationSettingsListener) : OnFailureListener {

    override fun onFailure(it: Exception) {
        outer.activity.log("On Failure lastLocation ${it.message}")
    }
}
