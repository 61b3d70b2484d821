/*
 * Shows another user's profile from values passed in the launching Intent and records the visit in
 * Firebase. onCreate runs a fixed sequence: initBundle fills the string fields, init binds them to
 * views and wires the chat and photo clicks, then the banner is built and the visit and analytics
 * calls each fire once. The banner starts, stops and is destroyed in onResume, onPause and
 * onDestroy.
 */
package com.selreno.mobologicsdating.activities

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import android.view.View
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.ads.GoogleAds
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.Visit
import com.selreno.mobologicsdating.utils.GlideApp
import com.selreno.mobologicsdating.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_profile.*
import kotlin.math.roundToInt

class ProfileActivity : AppCompatActivity() {
    /**
     * Assigned in initAds during onCreate, so the later lifecycle callbacks can rely on it being
     * set.
     */
    private lateinit var googleAds: GoogleAds
    lateinit var displayName : String
    lateinit var username : String
    lateinit var city : String
    lateinit var imgurl : String
    lateinit var age :String
    lateinit var long : String
    lateinit var lat : String
    lateinit var aboutme : String

    lateinit var visitsReference: DatabaseReference
    lateinit var visitorReference: DatabaseReference

    /**
     * initBundle must run first because every later step reads its fields, and init calls
     * PreferenceUtils.init before getDistance and addVisit read stored values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        initBundle()
        init()
        initAds()
        addVisit()
        sendAnalyticsData()
    }
    private fun initBundle(){
        // Each extra is asserted non-null, so starting this screen without any of these eight keys
        // throws here. Empty strings pass and are treated later as unknown values.
        displayName = intent.getStringExtra("displayname")!!
        username =  intent.getStringExtra("username")!!
        imgurl =  intent.getStringExtra("imgurl")!!
        city =  intent.getStringExtra("city")!!
        lat = intent.getStringExtra("lat")!!
        long = intent.getStringExtra("long")!!
        age = intent.getStringExtra("age")!!
        aboutme = intent.getStringExtra("aboutme")!!
    }
    private fun init(){
        PreferenceUtils.init(this)

        // The signature changes once a day, so the cached image is refreshed daily
        GlideApp.with(this).load(imgurl).placeholder(R.drawable.default_profile_image).signature(
            ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS)
        ).into(profileImage)
        // If the profile's lat is "", this is "". If the two points are 12,400 m apart, it is
        // "12".
        var distance =getDistance()

        title = displayName
        if(aboutme.trim().isEmpty()){
            aboutMe.visibility = View.GONE
        }else{
            aboutMe.text = aboutme
        }
        // The placeholder appears only when both values are empty. An empty city with a known
        // distance gives "Lives in , 12 KM away".
        if (city == "" && distance==""){
            livesIn.text = "Lives in (Location Unknown), - KM away"
        }else{
            livesIn.text = "Lives in "+city+", "+ distance + " KM away"
        }
        // Appends to the layout's existing text, so the label's prefix is kept.
        ageHeader.text = ageHeader.text.toString()+age
        displayNameText.text = displayName
        // Both this listener and the photo listener request the interstitial right after starting
        // the next activity.
        chatButton.setOnClickListener {
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("username", username)
            intent.putExtra("displayname", displayName)
            intent.putExtra("imgurl", imgurl)
            startActivity(intent)
            showInterstitial()
        }
        profileImage.setOnClickListener {
            val intent = Intent(this, ImageViewActivity::class.java)
            intent.putExtra("imgurl", imgurl)
            startActivity(intent)
            showInterstitial()
        }
    }
    private fun initAds(){
        googleAds = GoogleAds(this,  adView)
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
    // Distance in whole kilometres between the current user and this profile, or "" if unknown
    private fun getDistance():String{
        var locationA = Location("locationA")
        var distance:String
        if(lat != "" && PreferenceUtils.getLatitude()!="" && PreferenceUtils.getLongitude()!=""){
            if(long != ""){
                locationA.latitude = PreferenceUtils.getLatitude().toDouble()
                locationA.longitude = PreferenceUtils.getLongitude().toDouble()
                var locationB = Location("locationB")
                locationB.latitude = lat.toDouble()
                locationB.longitude = long.toDouble()
                // distanceTo returns metres as a Float. Dividing by 1000 and calling roundToInt
                // gives whole kilometres, so 1,499 m becomes 1 and 1,500 m becomes 2.
                distance = (locationA.distanceTo(locationB)/1000).roundToInt().toString()
            }else distance = ""
        }else distance = ""
        return distance
    }
    // Replaces the visit records on both sides: the viewer's visits and the viewed user's visitors
    private fun addVisit(){
        val firebaseDatabase = FirebaseDatabase.getInstance()
        visitorReference = firebaseDatabase.getReference("root/visit_list/visitors/")
        visitsReference = firebaseDatabase.getReference("root/visit_list/visits/")


        // Both paths are keyed by the pair of usernames, so repeat visits replace a single record
        // rather than adding new ones. setValue runs only after the removal succeeds.
        visitsReference.child(PreferenceUtils.getUserName()).child(username).removeValue().addOnSuccessListener{
                            visitsReference.child(PreferenceUtils.getUserName()).child(username).setValue(Visit(username, displayName,imgurl,city))
        }
        visitorReference.child(username).child(PreferenceUtils.getUserName()).removeValue().addOnSuccessListener{
            // The visitor entry holds the current user's own details from PreferenceUtils. The
            // visits entry above holds the viewed profile's details.
            visitorReference.child(username).child(PreferenceUtils.getUserName()).setValue(Visit(PreferenceUtils.getUserName(), PreferenceUtils.getDisplayName(),PreferenceUtils.getUserProfileUrl(),PreferenceUtils.getCity()))
        }


    }

    private fun sendAnalyticsData(){
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Profile View Activity")
    }
    private fun showInterstitial(){
        InterstitialAdSingleton.getInstance(this).showInterstitial()
    }
}
