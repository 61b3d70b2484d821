package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Negative button of the rationale dialog; the token is never resumed, so the request stays
 * unfinished.
 */
object RationaleCancelCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
