package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.PermissionToken

/**
 * Negative button of the rationale dialog; it cancels the paused request, so a later one can be
 * made.
 */
class RationaleCancelCallback(private val token: PermissionToken) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
        token.cancelPermissionRequest()
    }
}
