/*
 * Covers the screens that show a profile: the profile tab in MainActivity, ProfileActivity for
 * another user, the full-screen ImageViewActivity and the visits tab. ProfileActivity gets
 * everything it shows from intent extras, which the view helper copies from a Profile. Visits are
 * written to the test database and read back from it. Each activity started by a click is checked
 * through the started helper.
 */
package com.selreno.mobologicsdating

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selreno.mobologicsdating.activities.ImageViewActivity
import com.selreno.mobologicsdating.activities.LoginActivity
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.ProfileActivity
import com.selreno.mobologicsdating.activities.SetProfileImageActivity
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileScreensTest : AppTest() {
    /**
     * Two users placed in Oslo and Bergen by their coordinates, which the distance text is
     * computed from.
     */
    private val oslo = profile("kim", "Male", city = "Oslo", lat = "59.9139", long = "10.7522")
    private val bergen = profile("liv", "Female", interest = "Male", city = "Bergen", lat = "60.3913", long = "5.3221")

    /**
     * Opens ProfileActivity with each profile field passed as an extra under the key the activity
     * reads, then runs pending work.
     */
    private fun view(profile: Profile): ProfileActivity {
        val intent = Intent(app, ProfileActivity::class.java)
            .putExtra("username", profile.uniqueId).putExtra("displayname", profile.displayName)
            .putExtra("imgurl", profile.imgurl).putExtra("city", profile.city).putExtra("lat", profile.lat)
            .putExtra("long", profile.long).putExtra("age", profile.age).putExtra("aboutme", profile.aboutme)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Takes the next started intent off the queue, so two calls return two different starts.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun theProfileTabShowsTheStoredProfileChangesThePhotoAndLogsOut() {
        signIn(oslo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals("kim name", main.findViewById<TextView>(R.id.displayNameText).text.toString())
        assertEquals("Lives in Oslo", main.findViewById<TextView>(R.id.cityText).text.toString())
        assertEquals("Age: 25", main.findViewById<TextView>(R.id.ageText).text.toString())

        // Changing the photo opens SetProfileImageActivity with the fromMain extra, which is what
        // lets back leave that screen.
        main.findViewById<View>(R.id.changeImageButton).performClick()
        val change = started(main)
        assertEquals(SetProfileImageActivity::class.java.name, change.component!!.className)
        assertTrue(change.hasExtra("fromMain"))

        // Logging out sets the logged-out flag, clears the username, opens login and finishes the
        // main screen.
        main.findViewById<View>(R.id.logoutButton).performClick()
        assertTrue(PreferenceUtils.getHasLoggedOut())
        assertEquals("", PreferenceUtils.getUserName())
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun viewingAProfileShowsItsDistanceAndRecordsTheVisitOnBothSides() {
        signIn(oslo)
        val activity = view(bergen)
        assertEquals("liv name", activity.title)
        // The Oslo and Bergen coordinates give the 306 KM shown.
        assertEquals("Lives in Bergen, 306 KM away", activity.findViewById<TextView>(R.id.livesIn).text.toString())
        assertEquals("Age: 25", activity.findViewById<TextView>(R.id.ageHeader).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.aboutMe).visibility)
        // One view writes the visit twice. It goes under the viewer's visits and under the viewed
        // user's visitors, and each entry holds the other side's name, picture and city.
        assertEquals(mapOf("username" to "liv", "displayName" to "liv name", "imgurl" to "", "city" to "Bergen"), snapshotValue("root/visit_list/visits/kim/liv"))
        assertEquals(mapOf("username" to "kim", "displayName" to "kim name", "imgurl" to "", "city" to "Oslo"), snapshotValue("root/visit_list/visitors/liv/kim"))

        activity.findViewById<View>(R.id.chatButton).performClick()
        val chat = started(activity)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("liv", chat.getStringExtra("username"))
        activity.findViewById<View>(R.id.profileImage).performClick()
        assertEquals(ImageViewActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun distanceTextWithoutALocation() {
        signIn(oslo)
        // With no city and no latitude, the text falls back to "(Location Unknown)" and "-". A
        // missing coordinate on either side keeps the city but leaves the distance empty.
        assertEquals("Lives in (Location Unknown), - KM away", view(bergen.copy(city = "", lat = "")).findViewById<TextView>(R.id.livesIn).text.toString())
        assertEquals("Lives in Bergen,  KM away", view(bergen.copy(long = "")).findViewById<TextView>(R.id.livesIn).text.toString())
        signIn(oslo.copy(lat = ""))
        assertEquals("Lives in Bergen,  KM away", view(bergen).findViewById<TextView>(R.id.livesIn).text.toString())
    }

    @Test
    fun theImageViewShowsTheImageAndCloses() {
        val file = File(app.cacheDir, "liv.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image is passed as a file URI into the cache directory, so loading it needs no
        // network.
        val intent = Intent(app, ImageViewActivity::class.java).putExtra("imgurl", Uri.fromFile(file).toString())
        val activity = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        val image = activity.findViewById<ImageView>(R.id.zoomableView)
        // The view can first show the default profile image, so the wait is for a drawable that is
        // not it.
        idleUntil { image.drawable != null && shadowOf(image.drawable).createdFromResId != R.drawable.default_profile_image }
        assertNotNull(image.drawable)
        assertTrue(shadowOf(image.drawable).createdFromResId != R.drawable.default_profile_image)

        activity.findViewById<View>(R.id.closeIcon).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theVisitsTabListsVisitsAndVisitorsNewestFirst() {
        // kim views liv and then mia, and liv views kim. That leaves kim with two visits and one
        // visitor.
        signIn(oslo)
        view(bergen)
        view(profile("mia", "Female", city = "Oslo"))
        signIn(bergen)
        view(oslo)
        signIn(oslo)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.visitsLayout).performClick()
        idle()
        val pages = main.findViewById<ViewPager>(R.id.viewPager)
        val visits = pages.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView)
        // Without a measure and layout pass, the RecyclerView creates no child rows to read.
        visits.measure(0, 0); visits.layout(0, 0, 480, 800)
        // Newest first: mia was viewed after liv.
        assertEquals(listOf("mia name", "liv name"), (0 until visits.childCount).map { visits.getChildAt(it).findViewById<TextView>(R.id.profileName).text.toString() })

        // The second page of the pager holds the visitors list.
        pages.currentItem = 1
        idle()
        val visitors = pages.getChildAt(1).findViewById<RecyclerView>(R.id.recyclerView)
        visitors.measure(0, 0); visitors.layout(0, 0, 480, 800)
        assertEquals(1, visitors.childCount)
        // Tapping a visitor opens a chat with that user.
        visitors.getChildAt(0).performClick()
        val chat = started(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("liv", chat.getStringExtra("username"))
    }
}
