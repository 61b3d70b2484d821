/*
 * Shared base for the Robolectric tests. Before each test it binds PreferenceUtils to the test
 * application and resets the static lists and flags in Data, MainActivity, ChatActivity,
 * ChatsFragment and MessagingService; after each test it tears Glide down. Subclasses use its
 * helpers to build profiles, write them to the Realtime Database, fill the preferences as a
 * signed-in user, and read database values synchronously by idling the main looper.
 */
package com.selreno.mobologicsdating

import android.app.Application
import android.os.Looper
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.fragments.ChatsFragment
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.services.MessagingService
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs each test as a fresh install that the store installed, with the app's shared state reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A getter, so each access returns the current test's application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val database: FirebaseDatabase get() = FirebaseDatabase.getInstance()

    @Before
    fun freshInstall() {
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // Must come before any test sets or reads a preference.
        PreferenceUtils.init(app)
        // These statics outlive a single test, so each is reset here; otherwise one test's
        // leftovers would change the next.
        Data.chatList.clear()
        Data.singlesList.clear()
        Data.visitsList.clear()
        Data.visitorList.clear()
        // Set to fixed values rather than cleared, so every test starts from the same count and
        // flags.
        MainActivity.swipeCounter = 2
        MainActivity.adFailed = true
        ChatActivity.chatIsOpened = false
        ChatActivity.staticOtherName = ""
        ChatsFragment.chatListFragmentActive = false
        MessagingService.staticUsername = ""
    }

    @After
    fun tearDownGlide() {
        // Glide keeps one instance for the whole process, and tearing it down stops it carrying
        // from one test into the next.
        Glide.tearDown()
    }

    /**
     * Runs every task queued on the main looper now, including database callbacks posted there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, for work that ends on another thread. */
    fun idleUntil(condition: () -> Boolean) {
        // Gives up after ten seconds, then idles once more, so a condition that never holds ends
        // in the caller's assertion instead of a hang.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives the other thread time to work between the looper's 50 ms steps.
            Thread.sleep(20)
        }
        idle()
    }

    fun profile(id: String, gender: String, interest: String = "Female", lat: String = "", long: String = "", city: String = "") =
        Profile("$id name", id, "$id@mail.example", "25", gender, interest, "", "", city, lat, long, "secret1", "token-$id")

    /** Stores the profile where sign-up puts it. */
    fun store(profile: Profile) {
        // The gender is lowercased for the path, so a Male profile with id kim lands at
        // root/users/male/kim.
        database.getReference("root/users/${profile.gender.toLowerCase()}/").child(profile.uniqueId).setValue(profile)
        idle()
    }

    /** What login leaves in the preferences of the signed-in user. */
    fun signIn(profile: Profile) {
        PreferenceUtils.setUserName(profile.uniqueId)
        PreferenceUtils.setDisplayName(profile.displayName)
        PreferenceUtils.setGender(profile.gender)
        PreferenceUtils.setInterest(profile.interest)
        PreferenceUtils.setUserAge(profile.age)
        PreferenceUtils.setCity(profile.city)
        PreferenceUtils.setLatitude(profile.lat)
        PreferenceUtils.setLongitude(profile.long)
        PreferenceUtils.setHasLoggedOut(false)
    }

    /**
     * The single-value listener fires during idle(), so value is set before the method returns; a
     * missing path or a cancelled read leaves null.
     */
    fun snapshotValue(path: String): Any? {
        var value: Any? = null
        database.getReference(path).addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                // Reading as Any gives a Map for an object node and a Long for an integer, which
                // is why callers cast and compare with toLong.
                value = snapshot.getValue(Any::class.java)
            }

            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        return value
    }
}
