/*
 * Handles the positive button of the limit dialog raised by a card click: it dismisses the dialog,
 * logs, then asks the hosting MainActivity to show a rewarded ad.
 */
package com.selreno.mobologicsdating.fragments

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.activities.MainActivity

class SinglesCardClickedDialogCallback(private val listener: SinglesCardEventListener): MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
        listener.fragment.log("onPositive")
        (listener.fragment.activity as MainActivity).showRewardedAd()
    }
}
