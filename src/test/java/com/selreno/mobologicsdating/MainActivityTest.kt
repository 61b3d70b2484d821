/*
 * Drives MainActivity under Robolectric: its tab bar, its location permission and geocoding flow,
 * and the Firebase-backed lists it fills in the shared Data object. Each test signs a profile in
 * and seeds the test database through the AppTest helpers. It then builds the activity, either
 * with main or with its own controller, and calls idle before asserting. Permission requests go
 * through Dexter, which starts a DexterActivity; the tests build that activity from the started
 * intent so the request and its callbacks run. Location fixes, geocoding and the rationale dialog
 * are driven through Robolectric shadows.
 */
package com.selreno.mobologicsdating

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.DexterActivity
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.fragments.ChatsFragment
import com.selreno.mobologicsdating.fragments.ProfileFragment
import com.selreno.mobologicsdating.fragments.SinglesFragment
import com.selreno.mobologicsdating.fragments.VisitsMainFragment
import com.selreno.mobologicsdating.models.ChatListItem
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Visit
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

class MainActivityTest : AppTest() {
    /**
     * The signed-in user is a man interested in women, with a stored location. Tests that need the
     * location flow copy him with blank coordinates.
     */
    private val me = profile("kim", "Male", interest = "Female", lat = "59.91", long = "10.75", city = "Oslo")

    private fun main(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Returns the drawable resource the icon was created from, so active and inactive states can
     * be compared by resource id.
     */
    private fun icon(activity: MainActivity, id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun theTabsOpenTheirScreensAndHighlightTheirIcon() {
        signIn(me)
        val activity = main()
        // At launch the profile tab is the one shown and highlighted.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.placeholder) is ProfileFragment)
        assertEquals(R.drawable.profile_active, icon(activity, R.id.profileIcon))

        val tabs = listOf(
            Triple(R.id.visitsLayout, VisitsMainFragment::class.java, R.id.visitsIcon to R.drawable.visits_active),
            Triple(R.id.chatsLayout, ChatsFragment::class.java, R.id.chatsIcon to R.drawable.chats_active),
            Triple(R.id.singleLayout, SinglesFragment::class.java, R.id.singlesIcon to R.drawable.singles_active))
        // After each click, the placeholder holds that tab's fragment and that tab's icon shows
        // its active drawable. The profile icon switches to its inactive drawable.
        for ((layout, screen, highlight) in tabs) {
            activity.findViewById<View>(layout).performClick()
            idle()
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.placeholder)!!.javaClass)
            assertEquals(highlight.second, icon(activity, highlight.first))
            assertEquals(R.drawable.profile_inactive, icon(activity, R.id.profileIcon))
        }
        // the rewarded video failed to load, which grants the extra swipe
        assertEquals(3, MainActivity.swipeCounter)
        assertTrue(MainActivity.adFailed)
    }

    /** The device's geocoder, which knows one city. */
    @Implements(Geocoder::class)
    class BergenGeocoder {
        /**
         * Replaces Geocoder.getFromLocation in tests that list this shadow. It ignores the
         * coordinates and returns one address whose locality is Bergen.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.ROOT).apply { locality = "Bergen" })

        /**
         * isPresent is static on Geocoder, so its shadow sits in a companion and needs JvmStatic
         * to be exposed as a static method.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }

    @Test
    @Config(shadows = [BergenGeocoder::class])
    fun withoutAStoredLocationOneFixIsGeocodedAndStored() {
        // Neither the signed-in profile nor the stored record has a location, which sends
        // MainActivity into the permission and location flow.
        signIn(me.copy(lat = "", long = "", city = ""))
        store(me.copy(lat = "", long = "", city = ""))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        // Enables the network provider that the simulated fix further down comes from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        val activity = main()
        // No fragment is shown while the location is still missing.
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.placeholder))
        // Dexter requests permissions from its own DexterActivity. Building that activity from the
        // started intent lets the request finish and report back to MainActivity.
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        // The fix 60.39, 5.32 is stored as the strings "60.39" and "5.32", and the geocoder shadow
        // turns it into the city Bergen.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 60.39; longitude = 5.32 })
        idle()

        assertEquals("60.39", PreferenceUtils.getLatitude())
        assertEquals("5.32", PreferenceUtils.getLongitude())
        assertEquals("Bergen", PreferenceUtils.getCity())
        val stored = snapshotValue("root/users/male/kim") as Map<*, *>
        assertEquals(listOf("60.39", "5.32", "Bergen"), listOf(stored["lat"], stored["long"], stored["city"]))
        // The profile screen only appears once the location has been stored.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.placeholder) is ProfileFragment)
    }

    @Test
    fun withLocationOffTheSettingsScreenIsOpened() {
        signIn(me.copy(lat = ""))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The permission is granted, but location services are switched off.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = main()
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult
        // Instead of waiting for a fix, the activity opens the location source settings for a
        // result and leaves the latitude empty.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(12, settings.requestCode)
        assertEquals("", PreferenceUtils.getLatitude())
    }

    @Test
    fun cancellingTheRationaleLetsTheNextTabAskAgain() {
        signIn(me.copy(lat = ""))
        // Makes the permission flow show a rationale dialog before it asks.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        val activity = main()
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        fun cancelRationale() {
            val rationale = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals("Grant Permissions", rationale.titleView.text.toString())
            // The negative button cancels the rationale without granting anything.
            rationale.getActionButton(DialogAction.NEGATIVE).performClick()
            idle()
        }
        cancelRationale()

        // Clicking the profile tab after a cancel starts DexterActivity again, so a cancelled
        // request does not block the next one.
        activity.findViewById<View>(R.id.profileLayout).performClick()
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, again.component!!.className)
        Robolectric.buildActivity(DexterActivity::class.java, again).setup()
        idle()
        cancelRationale()
    }

    @Test
    fun visitsMoveToTheFrontWithoutDuplicatesAndAtMostTen() {
        signIn(me)
        // The visits kim made live under this node. The list built from it is capped and ordered
        // newest first.
        val visits = database.getReference("root/visit_list/visits/kim")
        for (i in 1..11) visits.child("u$i").setValue(Visit("u$i", "User $i", "", "City"))
        idle()
        // Each visit goes to the front as it arrives and at most ten are kept. So u9, arriving
        // last, leads, and u1, arriving first, is pushed out.
        main()
        // the eleven stored visits arrive in key order: u1, u10, u11, u2 ... u9
        assertEquals(listOf("u9", "u8", "u7", "u6", "u5", "u4", "u3", "u2", "u11", "u10"), Data.visitsList.map { it.username })

        // a repeat visit is removed and written again, as ProfileActivity does
        visits.child("u5").removeValue()
        // Removing and rewriting u5 brings it to the front. The list stays at ten entries and
        // holds u5 only once.
        visits.child("u5").setValue(Visit("u5", "User 5", "", "City"))
        idle()
        assertEquals(10, Data.visitsList.size)
        assertEquals("u5", Data.visitsList[0].username)
        assertEquals(1, Data.visitsList.count { it.username == "u5" })

        // Visitors of this user come from a separate node and fill Data.visitorList, not the
        // visits list.
        database.getReference("root/visit_list/visitors/kim/zoe").setValue(Visit("zoe", "Zoe", "", "Bergen"))
        idle()
        assertEquals(listOf("zoe"), Data.visitorList.map { it.username })
    }

    @Test
    fun singlesAreLoadedByInterestWithoutTheUsersOwnProfile() {
        // kim is stored as well, so each expected set also checks that the signed-in user's own
        // profile is left out.
        listOf(profile("ada", "Female"), profile("bea", "Female"), profile("kim", "Male"), profile("leo", "Male")).forEach { store(it) }
        // Each expected set is the stored profiles of the chosen gender, minus kim. Female gives
        // ada and bea, Male gives only leo, and Both gives all three.
        for ((interest, expected) in listOf("Female" to setOf("ada", "bea"), "Male" to setOf("leo"), "Both" to setOf("ada", "bea", "leo"))) {
            signIn(me.copy(interest = interest))
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            idle()
            assertEquals(interest, expected, Data.singlesList.map { it.uniqueId }.toSet())
            // Each round's activity is shut down before the next sign-in with a different
            // interest.
            controller.pause().stop().destroy()
        }
        // a profile stored later is appended to the open list
        signIn(me)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // No idle follows store, so the test expects the new profile to be in the list as soon as
        // store returns.
        store(profile("cat", "Female"))
        assertEquals(listOf("ada", "bea", "cat"), Data.singlesList.map { it.uniqueId })
        // and still after the screen was left and shown again
        controller.pause().stop().restart().resume()
        idle()
        store(profile("dot", "Female"))
        assertEquals(listOf("ada", "bea", "cat", "dot"), Data.singlesList.map { it.uniqueId })
    }

    @Test
    fun unreadCountsComeFromTheStoredNotificationNames() {
        signIn(me)
        val chatList = database.getReference("root/chatlist/kim")
        // Three chats, each keyed by the other user's name.
        listOf("ann", "bob", "cid").forEach { chatList.child(it).setValue(ChatListItem("$it name", it, "10:00 AM, 01 May 2026", "hi", "")) }
        idle()
        // Notification names are joined by "//://". Counting each name gives ann 2 and bob 1, and
        // cid, absent from the string, gets 0.
        PreferenceUtils.setNotificationMessagesString("ann//://bob//://ann")
        main()
        assertEquals(mapOf("ann" to 2, "bob" to 1, "cid" to 0), Data.chatList.associate { it.chatListItem.username to it.unreadCount })
    }
}
