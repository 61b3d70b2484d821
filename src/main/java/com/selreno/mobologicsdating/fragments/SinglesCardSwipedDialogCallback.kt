/*
 * Handles the positive button of the limit dialog shown after a swipe: it closes the dialog, logs,
 * and asks MainActivity for a rewarded ad.
 */
package com.selreno.mobologicsdating.fragments

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.activities.MainActivity

class SinglesCardSwipedDialogCallback(private val listener: SinglesCardEventListener) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
        listener.fragment.log("onPositive")
        (listener.fragment.activity as MainActivity).showRewardedAd()
    }
}
