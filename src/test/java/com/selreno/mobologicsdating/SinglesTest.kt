/*
 * Robolectric tests for the singles card stack in MainActivity, its swipe limit, and the singles
 * search in UsersListActivity. singles() signs in kim, stores three female profiles, opens
 * MainActivity and clicks the singles entry, then returns the activity and the SinglesFragment in
 * the placeholder. The tests share MainActivity's static swipeCounter and adFailed and
 * Data.singlesList, and set or clear them directly, so each test sets the values it relies on
 * before acting.
 */
package com.selreno.mobologicsdating

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.ProfileActivity
import com.selreno.mobologicsdating.activities.UsersListActivity
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.fragments.SinglesFragment
import com.selreno.mobologicsdating.models.Data
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class SinglesTest : AppTest() {
    /**
     * The signed-in user. Each card's distance is expected from these Oslo coordinates, so ada in
     * Bergen at 60.3913, 5.3221 reads as 306 km away.
     */
    private val me = profile("kim", "Male", city = "Oslo", lat = "59.9139", long = "10.7522")

    /**
     * The cards are expected in the order ada, bea, cat: ada has both coordinates, bea has none,
     * and cat has a latitude but no longitude.
     */
    private fun singles(): Pair<MainActivity, SinglesFragment> {
        signIn(me)
        store(profile("ada", "Female", city = "Bergen", lat = "60.3913", long = "5.3221"))
        store(profile("bea", "Female", city = "Oslo"))
        store(profile("cat", "Female", city = "Trondheim", lat = "63.4305"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.singleLayout).performClick()
        idle()
        return main to main.supportFragmentManager.findFragmentById(R.id.placeholder) as SinglesFragment
    }

    private fun MainActivity.stack() = findViewById<CardStackView>(R.id.cardStackView)

    private fun MainActivity.card() = stack().topView.findViewById<TextView>(R.id.profile_name).text.toString()

    /**
     * After swipeLeft, the main looper's clock moves on one second, so work delayed within that
     * time also runs before the asserts read the stack.
     */
    private fun swipe(fragment: SinglesFragment) {
        fragment.swipeLeft()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Sends a down, then an up 50 ms later by event time, at (10, 10) in the view's coordinates,
     * so the view gets a tap through its touch handling rather than performClick.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun theCardsShowTheSinglesAClickOpensTheProfileASwipeMovesOnAndChatOpensTheTopOne() {
        val (main, fragment) = singles()
        assertEquals("ada name", main.card())
        assertEquals("Bergen, 306 km away", main.stack().topView.findViewById<TextView>(R.id.profile_city).text.toString())

        tap(main.stack())
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("ada", profile.getStringExtra("username"))
        assertEquals("60.3913", profile.getStringExtra("lat"))

        // Read before the swipe, because one swipe below the limit is expected to lower the static
        // counter by exactly one.
        val counter = MainActivity.swipeCounter
        swipe(fragment)
        assertEquals(1, main.stack().topIndex)
        assertEquals("bea name", main.card())
        assertEquals("Oslo, distance unknown", main.stack().topView.findViewById<TextView>(R.id.profile_city).text.toString())
        assertEquals(counter - 1, MainActivity.swipeCounter)

        main.findViewById<View>(R.id.chatButton).performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("bea", chat.getStringExtra("username"))

        swipe(fragment)
        // cat has a latitude but no longitude and, like bea with neither, is expected to show
        // "distance unknown".
        assertEquals("Trondheim, distance unknown", main.stack().topView.findViewById<TextView>(R.id.profile_city).text.toString())

        // with no card left, chat has no one to open
        Data.singlesList.clear()
        // The adapter is notified after the shared list is cleared, so the stack reflects the
        // empty list before chat is pressed.
        fragment.adapter.notifyDataSetChanged()
        main.findViewById<View>(R.id.chatButton).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Both branches start from a counter of 0. With adFailed true, a swipe is expected to set it
     * to 5 and show no dialog; with adFailed false, it stays 0 and the limit dialog opens.
     */
    @Test
    fun theSwipeLimit() {
        val (main, fragment) = singles()
        MainActivity.swipeCounter = 0
        MainActivity.adFailed = true
        // with no ad to watch, the limit is lifted without asking
        swipe(fragment)
        assertEquals(5, MainActivity.swipeCounter)
        assertNull(ShadowDialog.getLatestDialog())

        MainActivity.swipeCounter = 0
        MainActivity.adFailed = false
        swipe(fragment)
        assertEquals("Limit Reached...", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
        assertEquals(0, MainActivity.swipeCounter)
        // Clears the latest dialog, so the next assert proves the tap opened the limit dialog
        // again.
        ShadowDialog.reset()
        tap(main.stack())
        assertEquals("Limit Reached...", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
        assertNull(shadowOf(main).nextStartedActivity)

        // the last card swiped starts the stack over, even at the limit
        swipe(fragment)
        assertEquals(0, main.stack().topIndex)
        assertEquals("ada name", main.card())
    }

    /**
     * Runs without singles(): four profiles go straight into Data.singlesList, with display names
     * Dana, Anna, A.b and Axb capitalized from their ids.
     */
    @Test
    fun searchFiltersTheSinglesByNameAndARowOpensTheChat() {
        listOf(profile("dana", "Female"), profile("anna", "Female"), profile("a.b", "Female"), profile("axb", "Female"))
            .forEach { Data.singlesList.add(it.copy(displayName = it.uniqueId.capitalize())) }
        val activity = Robolectric.buildActivity(UsersListActivity::class.java).setup().get()
        idle()
        val search = shadowOf(activity).optionsMenu.findItem(R.id.search).actionView as SearchView
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Lays the list out at 480 by 800 so the RecyclerView binds rows, then returns their
        // names, top first.
        fun shown(): List<String> {
            list.measure(0, 0); list.layout(0, 0, 480, 800)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noChatsText).visibility)
        // "AN" is expected to match Dana and Anna, so matching ignores case and finds the text
        // anywhere in the name.
        search.setQuery("AN", false)
        assertEquals(listOf("Dana", "Anna"), shown())
        // "a.b" matches A.b but not Axb, so the dot is taken literally rather than as any
        // character.
        search.setQuery("a.b", false)
        assertEquals(listOf("A.b"), shown())
        // A query of a single space is expected to show all four, though no name contains a space.
        search.setQuery(" ", false)
        assertEquals(4, shown().size)

        search.setQuery("anna", false)
        shown()
        // The chat extra is expected to be the id anna, not the display name Anna.
        list.getChildAt(0).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("anna", chat.getStringExtra("username"))
    }

    @Test
    fun theSearchMenuOpensTheSinglesSearch() {
        val (main, _) = singles()
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(main).optionsMenu.findItem(R.id.search))
        assertEquals(UsersListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
