/*
 * Shows one image, whose URL comes from the launching intent, in a zoomable view with a close
 * button, and logs the screen to analytics. The layout is set before init looks up its views.
 */
package com.selreno.mobologicsdating.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.jsibbold.zoomage.ZoomageView
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.utils.GlideApp

class ImageViewActivity : AppCompatActivity() {

    lateinit var imgurl : String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)

        init()

        sendAnalyticsData()
    }

    private fun init() {
        // The caller must put the image URL in the intent under the "imgurl" extra.
        imgurl = intent.getStringExtra("imgurl")
        // The cache key is the whole-day count since the epoch, so 172800000 ms and 259199999 ms
        // both give 2 and share one cached image.
        GlideApp.with(this)
            .load(imgurl)
            .placeholder(R.drawable.default_profile_image)
            // Signature changes once per day so the cached image is refreshed daily
            .signature(ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS))
            .into(findViewById<ZoomageView>(R.id.zoomableView))

        // Closing the view behaves the same as the system back button.
        findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            onBackPressed()
        }

    }


    private fun sendAnalyticsData(){
        // Reports this screen under the fixed name "Image View Activity".
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Image View Activity")
    }
}
