/*
 * Lets a user pick a photo from device storage, shrinks it, saves it to the media store, uploads
 * it to Firebase Storage, and records its download URL under the user's database node before
 * moving on to MainActivity. onCreate wires the views and builds the database reference from the
 * stored gender and user name. It also creates the ad helper, whose start, stop and destroy calls
 * follow onResume, onPause and onDestroy. Tapping upload runs the storage permission check, which
 * opens a content chooser; its result flows through onActivityResult to resizeImage, getImageUri
 * and upload. Both skip links lead to MainActivity and are made unclickable while an upload is in
 * progress.
 */
package com.selreno.mobologicsdating.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.ads.GoogleAds
import com.selreno.mobologicsdating.utils.GlideApp
import com.selreno.mobologicsdating.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_set_profile_image.*

import java.io.ByteArrayOutputStream
import kotlin.math.max

class SetProfileImageActivity : AppCompatActivity() {

    private lateinit var firebaseStorageReference: StorageReference
    private lateinit var currentUserReference: DatabaseReference
    /**
     * Request code that ties the chooser result in onActivityResult to the image pick; 101 plays
     * the same role for the settings screen.
     */
    val IMAGE = 12
    private lateinit var userName: String
    private lateinit var googleAds: GoogleAds
    /**
     * Holds the picked content URI; it is assigned in onActivityResult before resizeImage reads
     * it, so resizeImage must not run earlier.
     */
    private lateinit var uri: Uri


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_profile_image)
        title = "Set Image"
        // init must follow setContentView because it reaches the layout views, and initAds must
        // run here because onResume calls googleAds right after.
        init()
        initAds()
        sendAnalyticsData()
    }

    private fun sendAnalyticsData() {
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Set Profile Image Activity")
    }

    private fun init() {
        // PreferenceUtils is initialised before any getter is used; the user name and gender read
        // here decide the storage file name and the database path.
        PreferenceUtils.init(this)
        userName = PreferenceUtils.getUserName()
        firebaseStorageReference = FirebaseStorage.getInstance().reference
        // Any gender value other than exactly "Male" selects the female branch. For user name u1,
        // the reference is root/users/female/u1/.
        if (PreferenceUtils.getGender() == "Male") {
            currentUserReference = FirebaseDatabase.getInstance().getReference("root/users/male/" + PreferenceUtils.getUserName() + "/")
            log("gender is male")
        } else {
            currentUserReference = FirebaseDatabase.getInstance().getReference("root/users/female/" + PreferenceUtils.getUserName() + "/")
            log("gender is female")

        }

        skipText.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        skipText2.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        uploadButton.setOnClickListener {
            permissions()
        }

    }

    override fun onResume() {
        super.onResume()
        googleAds.startAdsCall()
    }

    override fun onPause() {
        super.onPause()
        googleAds.stopAdsCall()
    }

    override fun onDestroy() {
        super.onDestroy()
        googleAds.destroyAds()
    }

    private fun initAds() {
        googleAds = GoogleAds(this, adView)
    }

    private fun permissions() {
        // Dexter shows the system prompt only when needed; if the permission is already granted,
        // onPermissionGranted runs at once and opens the chooser.
        Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_GET_CONTENT
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), IMAGE)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // A plain denial does nothing, so the user can tap upload again; only a
                        // permanent denial, where the system prompt no longer appears, offers the
                        // app settings screen.
                        if (response.isPermanentlyDenied) {
                            MaterialDialog.Builder(this@SetProfileImageActivity)
                                    .title("Grant Permissions")
                                    .content("For completing this action go to settings and allow app to read storage")
                                    .positiveText("Go to settings")
                                    .onPositive { _, _ -> openSettings() }
                                    .negativeText("Cancel")
                                    .onNegative { dialog, _ -> dialog.dismiss() }
                                    .show()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                        // Continuing without showing a rationale lets the system prompt appear
                        // again.
                        token.continuePermissionRequest()
                    }
                }).check()
    }

    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Started with code 101 so onActivityResult can recognise the return from settings.
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A chooser result that is not RESULT_OK, such as a cancelled one, is ignored; the
        // settings screen always returns RESULT_CANCELED, so its return is told by the permission.
        if (resultCode == Activity.RESULT_OK) {
            log("activityResult")
            log(requestCode.toString())
            if (requestCode == IMAGE) {
                if (data != null) {
                    uri = data.data
                    resizeImage()
                } else {
                    log("Image fetching failed.")
                }

            }
        }
        if (requestCode == 101 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            toast("Permission granted")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is ignored unless the launching intent carries the fromMain extra, so a user
        // arriving another way must pick an image or use a skip link.
        if (intent.hasExtra("fromMain")) {
            super.onBackPressed()
        }
    }

    private fun resizeImage() {
        // Decodes the full-size image on the main thread before shrinking it.
        val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        val resizeImage = getResizedImage(bitmap)
        log(resizeImage.width.toString())
        log(resizeImage.height.toString())
        upload(getImageUri(resizeImage))

    }

    // Halves the bitmap until its longer side is at most 400 px.
    private fun getResizedImage(image: Bitmap): Bitmap {
        val width = image.width
        val height = image.height
        // Example: 1600x1200 becomes 800x600, then 400x300, and stops because 400 is not above
        // 400. Integer halving drops odd pixels, so 1001x500 becomes 500x250.
        if (max(width, height) > 400) {
            val resized = Bitmap.createScaledBitmap(image, width / 2, height / 2, true)
            return getResizedImage(resized)
        }
        return image
    }

    private fun getImageUri(inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // insertImage adds the bitmap to the shared media store titled profile and returns its
        // content URI as a string, which upload then sends instead of the originally picked file.
        val path = MediaStore.Images.Media.insertImage(contentResolver, inImage, "profile", null)
        return Uri.parse(path)
    }

    private fun upload(uriUpdated: Uri) {
        // Skip links are disabled during the transfer so the user cannot leave mid-upload; the
        // upload, download address and image load failure callbacks below turn them back on.
        skipText.isClickable = false
        skipText2.isClickable = false
        progressBar.visibility = View.VISIBLE
        // The object name is the user name followed by ProfileImage, so each new upload for the
        // same user replaces the previous file.
        val ref = firebaseStorageReference.child(userName + "ProfileImage")
        ref.putFile(uriUpdated)
                .addOnSuccessListener { _ ->
                    ref.downloadUrl.addOnSuccessListener {
                        // The public download URL, not the storage path, is what gets saved under
                        // imgurl.
                        currentUserReference.child("imgurl").setValue(it.toString())
                        GlideApp.with(this).load(it).transform(CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(object : RequestListener<Drawable> {
                            // Returning true tells Glide the failure is handled, so the target is
                            // not notified.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                toast("loading error")
                                progressBar.visibility = View.INVISIBLE
                                skipText.isClickable = true
                                skipText2.isClickable = true
                                return true
                            }

                            // Only once the image actually displays is the URL cached in
                            // preferences and navigation scheduled.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                progressBar.visibility = View.INVISIBLE
                                PreferenceUtils.setUserProfileUrl(it.toString())
                                toast("Profile Image Updated")
                                // The 300 ms delay leaves the new image and toast visible briefly
                                // before MainActivity replaces this screen.
                                Handler().postDelayed({
                                    startActivity(Intent(this@SetProfileImageActivity, MainActivity::class.java))
                                    finish()
                                }, 300)
                                // Returning false lets Glide set the drawable into profileImage as
                                // usual.
                                return false
                            }

                        }).into(profileImage)
                    }.addOnFailureListener {
                        toast("Upload Error : " + it.message)
                        progressBar.visibility = View.INVISIBLE
                        skipText.isClickable = true
                        skipText2.isClickable = true
                    }
                }
                .addOnFailureListener {
                    toast("Upload Error : " + it.message)
                    progressBar.visibility = View.INVISIBLE
                    skipText.isClickable = true
                    skipText2.isClickable = true
                }

    }

    private fun log(message: String) {
        // All messages are logged at error level under one tag.
        Log.e("SetProfileActivity", message)
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


}
