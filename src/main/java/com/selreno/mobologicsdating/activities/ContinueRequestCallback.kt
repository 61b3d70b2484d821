/*
 * Dialog button handler that resumes the Dexter permission request held by its token, so the
 * paused request can go on.
 */
package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.PermissionToken

class ContinueRequestCallback(private val token: PermissionToken) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        token.continuePermissionRequest()
    }
}
