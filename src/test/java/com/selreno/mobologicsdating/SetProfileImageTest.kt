/*
 * Checks SetProfileImageActivity: picking a photo through the storage permission and a content
 * chooser, shrinking and uploading it, and saving its address. It also checks how back and skip
 * leave the screen. The first test stands in for the gallery and the media store with
 * Robolectric's content resolver and bitmap factory shadows. It then delivers the pick by calling
 * onActivityResult directly. The saved address is read back from the database and preferences and
 * decoded from disk to check the stored size.
 */
package com.selreno.mobologicsdating

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.karumi.dexter.DexterActivity
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.SetProfileImageActivity
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class SetProfileImageTest : AppTest() {

    @Test
    fun aPickedPhotoIsHalvedToAtMost400PxUploadedAndSavedAsTheImageUrl() {
        val ian = profile("ian", "Male")
        store(ian)
        signIn(ian)
        // Granted up front so the permission request run through DexterActivity succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picked = Uri.parse("content://photos/1")
        // the host's media store hands back a bitmap of the hinted size for the picked photo
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 1601, 1200)
        val resolver = shadowOf(app.contentResolver)
        // the device's media store, which keeps the shrunk copy the activity uploads
        val mediaCopy = ByteArrayOutputStream()
        // The activity's insert into the media store gets id 7. Its content URI is therefore known
        // in advance and can be wired to mediaCopy.
        resolver.setNextDatabaseIdForInserts(7)
        val inserted = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/7")
        // Whatever the activity writes to that URI is captured, and reads of the same URI return
        // the captured bytes.
        resolver.registerOutputStream(inserted, mediaCopy)
        resolver.registerInputStreamSupplier(inserted) { ByteArrayInputStream(mediaCopy.toByteArray()) }

        val activity = Robolectric.buildActivity(SetProfileImageActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.uploadButton).performClick()
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser wraps the real ACTION_GET_CONTENT intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // onActivityResult is protected, so it is reached by reflection. It gets the chooser's
        // request code, RESULT_OK and the picked URI.
        SetProfileImageActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
            .invoke(activity, chooser.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        // Waits until the activity has started its next screen, which the last assertion checks is
        // MainActivity.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val url = snapshotValue("root/users/male/ian/imgurl") as String
        assertEquals(url, PreferenceUtils.getUserProfileUrl())
        // The stored URL is decoded as a local file path to read the saved bitmap.
        val stored = BitmapFactory.decodeFile(Uri.parse(url).path)
        // 1601 by 1200 halved twice under integer division gives 800 by 600 and then 400 by 300.
        assertEquals(400, stored.width)
        assertEquals(300, stored.height)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun backLeavesOnlyWhenOpenedFromMain() {
        // Opened without the fromMain extra, pressing back does not finish the screen.
        val stuck = Robolectric.buildActivity(SetProfileImageActivity::class.java).setup().get()
        stuck.onBackPressed()
        assertFalse(stuck.isFinishing)
        val fromMain = Intent(app, SetProfileImageActivity::class.java).putExtra("fromMain", true)
        val leaving = Robolectric.buildActivity(SetProfileImageActivity::class.java, fromMain).setup().get()
        leaving.onBackPressed()
        assertTrue(leaving.isFinishing)

        // Skip still goes on to MainActivity from the screen whose back is blocked.
        stuck.findViewById<View>(R.id.skipText).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(stuck).nextStartedActivity.component!!.className)
    }
}
