/*
 * Dialog button handler that opens settings through the activity of the permission listener,
 * whatever button action was passed.
 */
package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class PermissionDeniedCallback(private val outer: LocationPermissionListener) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        outer.activity.openSettings()
    }
}
