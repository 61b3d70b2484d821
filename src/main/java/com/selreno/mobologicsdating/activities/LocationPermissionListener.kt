/*
 * Handles the outcome of a Dexter location permission request for one MainActivity and logs each
 * step. A grant calls the activity's getLocation, and a denial may open a dialog. A rationale
 * opens a dialog that holds the token, so the request stays paused until a button is pressed.
 */
package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class LocationPermissionListener(val activity: MainActivity) : PermissionListener {

    /**
     * In this listener, getLocation is reached only from here.
     */
    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        activity.log("Permission Granted")
        activity.getLocation()
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse) {
        activity.log("Denied Response")
        // Only a permanent denial gets a dialog. Its positive button hands this listener to
        // PermissionDeniedCallback, and its negative button only dismisses the dialog.
        if (response.isPermanentlyDenied) {
            MaterialDialog.Builder(activity)
                    .title("Grant Permissions")
                    .content("For completing this action go to settings and allow app to read location")
                    .positiveText("Go to settings")
                    .onPositive(PermissionDeniedCallback(this))
                    .negativeText("Cancel")
                    .onNegative(DeniedCancelCallback)
                    .show()
        } else {
            // A plain denial only logs: no dialog is shown and getLocation is not called.
            activity.log("Not permanently denied")
        }
    }

    /**
     * The pending request waits on the token: the positive button continues it, the negative one
     * cancels it.
     */
    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
        activity.log("permissionRationale response")
        MaterialDialog.Builder(activity)
                .title("Grant Permissions")
                .content("You will not be able to use the app without giving location permission, we will need it only once")
                .positiveText("Give Permissions")
                .onPositive(ContinueRequestCallback(token))
                .negativeText("Cancel")
                .onNegative(RationaleCancelCallback(token))
                .show()

    }


}
