/*
 * Stateless button handler, shared as one object, that only dismisses the dialog it was clicked
 * in.
 */
package com.selreno.mobologicsdating.activities

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object DeniedCancelCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
