/*
 * Shows Data.singlesList as a swipeable card stack and wires chat, search and programmatic swipes
 * around it. onCreate picks a Firebase reference from the stored interest. onViewCreated may
 * shuffle the shared list, builds the ProfilesCardAdapter and calls setup(), which attaches the
 * adapter, the chat button and a SinglesCardEventListener. MainActivity receives a listener that
 * refreshes the adapter when loading finishes, and the event listener calls setup() again once the
 * last card is swiped. The stack's topIndex is the cursor into the list that the chat button, the
 * click handler and extractRemainingProfiles all share.
 */
package com.selreno.mobologicsdating.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.UsersListActivity
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.swipeablecardmodule.ProfilesCardAdapter
import com.selreno.mobologicsdating.utils.Connection
import com.selreno.mobologicsdating.utils.PreferenceUtils
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.SwipeDirection

import java.util.Collections
import java.util.LinkedList

/**
 * [SinglesFragment] displays and allows for manipulation of:
 * fragment_singles.xml
 */
class SinglesFragment : Fragment() {
    /**
     * Set in onViewCreated; setup() and SinglesCardEventListener read it, so neither may run
     * before the view exists.
     */
    lateinit var adapter: ProfilesCardAdapter
    /**
     * Becomes root/users/male/ when the stored interest is "Male" and root/users/female/ for any
     * other value, "Both" included.
     */
    private var singlesReference: DatabaseReference? = null
    var stopDrag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // PreferenceUtils is initialised with the activity before getInterest() is read;
        // activity!! needs the fragment to be attached, as it is in onCreate.
        PreferenceUtils.init(activity!!)
        val firebaseDatabase = FirebaseDatabase.getInstance()
        singlesReference = if (PreferenceUtils.getInterest() == "Male") {
            firebaseDatabase.getReference("root/users/male/")
        } else {
            firebaseDatabase.getReference("root/users/female/")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)// this is needed to allow call of onCreateOptionsMenu
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_singles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.title = "Singles"
        log("${Data.singlesList.size} size")

        //If I am interested in Both, shuffle the List
        if (PreferenceUtils.getInterest() == "Both") {
            // The shuffle reorders Data.singlesList in place, so every reader that indexes it by
            // topIndex sees the new order.
            Collections.shuffle(Data.singlesList)
        }

        adapter = ProfilesCardAdapter(activity!!, Data.singlesList)

        setup()
        //refresh the cards when the singles have finished loading
        (activity as MainActivity).updateSinglesLoadedListener = loadedListener
    }

    /**
     * A getter, so each read builds a new object; its callback notifies whichever adapter the
     * fragment holds when loading completes.
     */
    private val loadedListener: MainActivity.UpdateSinglesLoadedListener
        get() = object : MainActivity.UpdateSinglesLoadedListener {
            override fun onSinglesLoaded() {
                adapter.notifyDataSetChanged()
            }
        }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        log("onCreateOptionsMenu")
        inflater?.inflate(R.menu.users_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the search item is handled here; any other item goes to the superclass.
        when (item?.itemId) {
            R.id.search -> {
                activity?.startActivity(Intent(activity, UsersListActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs from onViewCreated and again after the last card is swiped. Each call sets the adapter
     * again and installs a new chat click listener and a new card event listener.
     */
    internal fun setup() {
        val cardStackView = view!!.findViewById<CardStackView>(R.id.cardStackView)
        cardStackView.setAdapter(adapter)

        view!!.findViewById<Button>(R.id.chatButton).setOnClickListener {
            if (Connection.isConnected(activity)) {
                // topIndex indexes the shared list directly; with no card left there is no one to
                // chat with.
                val currentSingle = Data.singlesList.getOrNull(view!!.findViewById<CardStackView>(R.id.cardStackView).topIndex)
                        ?: return@setOnClickListener
                val intent = Intent(activity, ChatActivity::class.java)
                intent.putExtra("username", currentSingle.uniqueId)
                intent.putExtra("displayname", currentSingle.displayName)
                intent.putExtra("imgurl", currentSingle.imgurl)
                startActivity(intent)
                // The interstitial is requested on the same click, right after the chat screen is
                // started.
                showInterstitial()
            } else {
                toast("No connection")
            }
        }

        view!!.findViewById<CardStackView>(R.id.cardStackView).setCardEventListener(SinglesCardEventListener(this))

    }

    internal fun showInterstitial() {
        // Shared with SinglesCardEventListener, which calls it after opening a profile.
        InterstitialAdSingleton.getInstance(context).showInterstitial()
    }

    private fun reload() {
        // Hides the stack behind the progress bar. The Runnable looks the views up again when it
        // runs 1000 ms later, on the thread whose Looper created the Handler.
        view!!.findViewById<CardStackView>(R.id.cardStackView).visibility = View.GONE
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        Handler().postDelayed((Runnable {
            view!!.findViewById<CardStackView>(R.id.cardStackView).visibility = View.VISIBLE
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }), 1000)
    }

    //Profiles from the top card to the end of the adapter
    private fun extractRemainingProfiles(): LinkedList<Profile> {
        val profiles = LinkedList<Profile>()
        // Example: with 10 cards and topIndex 7, the list holds items 7, 8 and 9; with topIndex 10
        // the range is empty.
        for (i in view!!.findViewById<CardStackView>(R.id.cardStackView).topIndex..adapter.count - 1) {
            profiles.add(adapter.getItem(i) as Profile)
        }
        return profiles
    }

    private fun paginate() {
        // Reserves pagination on the stack, then notifies the adapter so the stack picks up the
        // list's current contents.
        view!!.findViewById<CardStackView>(R.id.cardStackView).setPaginationReserved()
        adapter.notifyDataSetChanged()
    }

    fun swipeLeft() {
        // An empty remainder means topIndex has reached the end, so there is no top card to
        // animate.
        if (extractRemainingProfiles().isEmpty())
            return

        val target = view!!.findViewById<CardStackView>(R.id.cardStackView).topView
        val targetOverlay = view!!.findViewById<CardStackView>(R.id.cardStackView).topView.overlayContainer

        // The card tilts to -10 degrees over 200 ms, together with the translations below.
        val rotation = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("rotation", -10f))
        rotation.duration = 200
        val translationX = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationX", 0f, -2000f))
        val translationY = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationY", 0f, 500f))
        // Both translations start 100 ms in and last 500 ms, so the card moves 2000 px left and
        // 500 px down and ends about 600 ms after the start.
        translationX.startDelay = 100
        translationY.startDelay = 100
        translationX.duration = 500
        translationY.duration = 500
        val cardAnimationSetLeft = AnimatorSet()
        cardAnimationSetLeft.playTogether(rotation, translationX, translationY)

        // The overlay fades in from transparent over 200 ms while the card moves.
        val overlayAnimator = ObjectAnimator.ofFloat(targetOverlay, "alpha", 0f, 1f)
        overlayAnimator.duration = 200
        val overlayAnimationSetLeft = AnimatorSet()
        overlayAnimationSetLeft.playTogether(overlayAnimator)

        // The stack runs both animator sets and reports the swipe to
        // SinglesCardEventListener.onCardSwiped, which spends the counter as for a hand swipe.
        view!!.findViewById<CardStackView>(R.id.cardStackView).swipe(SwipeDirection.Left, cardAnimationSetLeft, overlayAnimationSetLeft)
    }

    fun swipeRight() {
        // Mirrors swipeLeft with a +10 degree tilt and a +2000 px translation, so timing changes
        // have to be made in both methods.
        if (extractRemainingProfiles().isEmpty())
            return

        val target = view!!.findViewById<CardStackView>(R.id.cardStackView).topView
        val targetOverlay = view!!.findViewById<CardStackView>(R.id.cardStackView).topView.overlayContainer

        val rotation = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("rotation", 10f))
        rotation.duration = 200
        val translationX = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationX", 0f, +2000f))
        val translationY = ObjectAnimator.ofPropertyValuesHolder(
                target, PropertyValuesHolder.ofFloat("translationY", 0f, 500f))
        translationX.startDelay = 100
        translationY.startDelay = 100
        translationX.duration = 500
        translationY.duration = 500
        val cardAnimationSetRight = AnimatorSet()
        cardAnimationSetRight.playTogether(rotation, translationX, translationY)

        val overlayAnimator = ObjectAnimator.ofFloat(targetOverlay, "alpha", 0f, 1f)
        overlayAnimator.duration = 200
        val overlayAnimationSetRight = AnimatorSet()
        overlayAnimationSetRight.playTogether(overlayAnimator)

        view!!.findViewById<CardStackView>(R.id.cardStackView).swipe(SwipeDirection.Right, cardAnimationSetRight, overlayAnimationSetRight)
    }

    private fun reverse() {
        view!!.findViewById<CardStackView>(R.id.cardStackView).reverse()
    }

    internal fun log(message: String) {
        // Logs every message at error level under the tag SinglesFragment.
        Log.e("SinglesFragment", message)
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SinglesFragment.
         */
        @JvmStatic
        fun newInstance(): SinglesFragment {
            return SinglesFragment()
        }
    }
}
