/*
 * Reacts to card stack gestures for SinglesFragment and gates swipes and profile views on the
 * shared MainActivity.swipeCounter. A swipe first reloads the stack if the last card is gone, then
 * spends one unit of the counter. At zero it offers a rewarded ad through
 * SinglesCardSwipedDialogCallback, or, when ads have failed, refills the counter to 5. A click
 * opens ProfileActivity for the top profile and shows an interstitial while the counter is above
 * zero, without spending it. At zero a click takes the same ad-or-refill path through
 * SinglesCardClickedDialogCallback.
 */
package com.selreno.mobologicsdating.fragments

import android.content.Intent

import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.ProfileActivity
import com.selreno.mobologicsdating.models.Data
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.SwipeDirection

/**
 * The fragment is internal so the dialog callbacks can reach its log and its activity.
 */
class SinglesCardEventListener(internal val fragment: SinglesFragment) : CardStackView.CardEventListener {

    override fun onCardDragging(percentX: Float, percentY: Float) {
        fragment.log("onCardDragging")
    }

    override fun onCardSwiped(direction: SwipeDirection) {
        fragment.log("onCardSwiped: $direction")

        // Only the reload check needs the stack view; the counter logic below runs whether or not
        // the lookup finds it.
        if (fragment.view!!.findViewById<CardStackView>(R.id.cardStackView) != null) {
            // topIndex equals the item count only after the last card is swiped; setup() then
            // reloads the stack, whatever the counter.
            if (fragment.view!!.findViewById<CardStackView>(R.id.cardStackView).topIndex == fragment.adapter.count) {
                fragment.setup()
            }
        }
        // Example: with the counter at 1, a swipe leaves it at 0, and the next swipe finds 0 and
        // shows the dialog, leaving the counter at 0.
        if (MainActivity.swipeCounter > 0) {
            MainActivity.swipeCounter--
        } else {
            if (!MainActivity.adFailed) {
                // Needs the fragment to be attached, since activity!! throws otherwise.
                MaterialDialog.Builder(fragment.activity!!)
                        .title("Limit Reached...")
                        .content("Watch a Short Video to View More Profiles.")
                        .positiveText("View Ad")
                        .onPositive(SinglesCardSwipedDialogCallback(this))
                        .show()
            } else {
                // The refill happens instead of the dialog, so the swipe that hits the limit is
                // not blocked.
                MainActivity.swipeCounter = 5
            }
        }
    }

    override fun onCardReversed() {
        fragment.log("onCardReversed")
    }

    override fun onCardMovedToOrigin() {
        fragment.log("onCardMovedToOrigin")
    }

    override fun onCardClicked(index: Int) {
        fragment.log("onCardClicked: $index")
        // Clicks only read the counter, so any number of profile views are allowed while it stays
        // above zero.
        if (MainActivity.swipeCounter > 0) {
            // The profile is taken from topIndex rather than the clicked index argument, and it is
            // read from Data.singlesList, the list the fragment passed to its adapter.
            val currentSingle = Data.singlesList[fragment.view!!.findViewById<CardStackView>(R.id.cardStackView).topIndex]
            val intent = Intent(fragment.activity, ProfileActivity::class.java)
            intent.putExtra("username", currentSingle.uniqueId)
            intent.putExtra("displayname", currentSingle.displayName)
            intent.putExtra("age", currentSingle.age)
            intent.putExtra("imgurl", currentSingle.imgurl)
            intent.putExtra("aboutme", currentSingle.aboutme)
            intent.putExtra("city", currentSingle.city)
            intent.putExtra("lat", currentSingle.lat)
            intent.putExtra("long", currentSingle.long)
            fragment.startActivity(intent)
            fragment.showInterstitial()
        } else {
            if (!MainActivity.adFailed) {
                MaterialDialog.Builder(fragment.activity!!)
                        .title("Limit Reached...")
                        .content("Watch a Short Video to View More Profiles.")
                        .positiveText("View Ad")
                        .onPositive(SinglesCardClickedDialogCallback(this))
                        .show()
            } else {
                // As in onCardSwiped, failed ads reset the limit, so the next click opens the
                // profile.
                MainActivity.swipeCounter = 5
            }
        }
    }

}
