/*
 * Runs the app's main bottom-navigation screen, swapping four fragments into one placeholder while
 * keeping the shared Data lists of chats, singles, visits and visitors filled from Firebase
 * Realtime Database. onCreate sets up the rewarded video ad and the visit listeners, builds
 * database references from PreferenceUtils values, prepares the singles and chat listeners, and
 * then either opens the profile tab or starts the location flow when no latitude is stored. Chat
 * listeners are attached in onResume and detached in onStop. The isInitial flags let a one-shot
 * value listener load a whole list before a child listener starts handling single later additions.
 * Fragments hear about changes through the four listener interfaces they assign on this activity,
 * and every tab stays behind a stored latitude, which comes from permission check, settings check,
 * one location fix, geocoding and a write to the user's node.
 */
package com.selreno.mobologicsdating.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.ads.GoogleAds
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.enums.FragType
import com.selreno.mobologicsdating.fragments.ChatsFragment
import com.selreno.mobologicsdating.fragments.ProfileFragment
import com.selreno.mobologicsdating.fragments.SinglesFragment
import com.selreno.mobologicsdating.fragments.VisitsMainFragment
import com.selreno.mobologicsdating.models.ChatListItem
import com.selreno.mobologicsdating.models.ChatListItemWrapper
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.models.Visit
import com.selreno.mobologicsdating.utils.PreferenceUtils

import java.io.IOException
import java.util.Locale

/**
 * Acts as its own rewarded video listener, so the ad callbacks below drive the shared swipeCounter
 * and adFailed values in the companion object.
 */
class MainActivity : AppCompatActivity() , RewardedVideoAdListener {

    /**
     * A rewarded ad is shown only once, so a new one is requested as soon as the old one closes;
     * showRewardedAd then finds an ad loaded next time if the request succeeds.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedAd()
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdLoaded() {
        // Clearing adFailed tells code that reads the companion flag that a rewarded ad can now be
        // shown.
        adFailed = false
        log("Rewarded ad loaded")
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewarded(reward: RewardItem?) {
        // The reward sets the shared swipeCounter to 3, one above its starting value of 2 in the
        // companion object.
        swipeCounter =3
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        // A failed load gives the same swipeCounter value as a watched reward, so the count does
        // not depend on an ad being available to watch.
        swipeCounter =3
        adFailed = true
        log("onRewarded Ad failed")
        // Only these four error codes are logged by name; any other code falls through the when
        // without output.
        when(errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                log("ERROR_CODE_INTERNAL_ERROR")
            }
            AdRequest.ERROR_CODE_INVALID_REQUEST -> log("ERROR_CODE_INVALID_REQUEST")
            AdRequest.ERROR_CODE_NETWORK_ERROR -> log("ERROR_CODE_NETWORK_ERROR")
            AdRequest.ERROR_CODE_NO_FILL -> log("ERROR_CODE_NO_FILL")
        }
    }


    /**
     * Implemented by whoever assigns updateChatListListener; it is called after Data.chatList has
     * been filled or changed so the chat list can redraw.
     */
    interface UpdateChatListListener {
        fun onChatItemAdded()
    }

    /**
     * Called after profiles are added to Data.singlesList, either from a whole snapshot or from a
     * single later addition.
     */
    interface UpdateSinglesLoadedListener {
        fun onSinglesLoaded()
    }

    /**
     * Called after each visitor child is merged into Data.visitorList by addToVisitor.
     */
    interface VisitorAddedListener {
        fun onVisitorAdded()
    }

    /**
     * Called after each visit child is merged into Data.visitsList by addToVisit.
     */
    interface VisitAddedListener {
        fun onVisitsAdded()
    }

    /**
     * Points at root/chatlist/<username>; the value and child listeners below are both attached to
     * it in onResume and removed in onStop.
     */
    private lateinit var chatListReference: DatabaseReference
    private lateinit var chatListChildListener : ChildEventListener
    private lateinit var chatListValueListener: ValueEventListener

    /**
     * The visits and visitors references are attached once in onCreate and detached only in
     * onDestroy, unlike the chat references.
     */
    private lateinit var visitsReference: DatabaseReference
    private lateinit var visitorsReference: DatabaseReference
    private lateinit var visitsChildEventListener : ChildEventListener
    private lateinit var visitorsChildEventListener: ChildEventListener
    /**
     * Rewarded video instance whose pause, resume and destroy calls follow the activity lifecycle
     * methods at the end of the class.
     */
    private lateinit var mRewardedVideoAd : RewardedVideoAd
    /**
     * Counts tab opens so that showInterstitial shows an interstitial only every third time.
     */
    private var adCounter = 0

    /**
     * Set only when the stored interest is "Male" or neither gender, so code that touches it
     * checks isInitialized first.
     */
    lateinit var singlesMaleReference : DatabaseReference
    private lateinit var singlesMaleValueEventListener :ValueEventListener
    private lateinit var singlesMaleChildEventListener : ChildEventListener

    /**
     * Set only when the stored interest is "Female" or neither gender, which is why onStop guards
     * it with isInitialized.
     */
    lateinit var singlesFemaleReference: DatabaseReference
    private lateinit var singlesFemaleValueEventListener: ValueEventListener
    private lateinit var singlesFemaleChildEventListener: ChildEventListener

    /**
     * The current user's own node, under the male branch when the stored gender is "Male" and
     * under the female branch for any other value.
     */
    private lateinit var userReference : DatabaseReference
    private var userName : String? = null
    private lateinit var googleAds: GoogleAds

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /** The pending one-fix request, removed on a fix, on a new request or at destroy. */
    private var locationCallback: LocationCallback? = null

    /**
     * Latitude and longitude are kept as strings, set only in the getLocation callback; setCity
     * reads them, so it must run after that assignment.
     */
    lateinit var lat: String
    lateinit var long: String

    private var typeface : Typeface? = null

    /**
     * While true, the chat child listener ignores onChildAdded, because the value listener loads
     * the full chat list in one pass; it becomes false once that snapshot arrives.
     */
    private var isInitialChatChildEvent = true
    /**
     * Assigned from outside, typically by a fragment, so every call through it is guarded with an
     * isInitialized check.
     */
    lateinit var updateChatListListener: UpdateChatListListener
    lateinit var updateSinglesLoadedListener: UpdateSinglesLoadedListener
    /**
     * Same role as isInitialChatChildEvent for the male and female singles lists, one flag per
     * reference.
     */
    private var isInitialMaleSinglesChildEvent = true
    private var isInitialFemaleSinglesChildEvent = true
    lateinit var visitorAddedListener : VisitorAddedListener
    lateinit var visitAddedListener : VisitAddedListener



    /**
     * The order matters only in part: init must run before setListener's clicks can open
     * fragments, and the ad banner view must exist in the layout set here before initAd looks it
     * up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //for setting databasechildevent listeners for initial case
        isInitialChatChildEvent=true
        isInitialMaleSinglesChildEvent=true
        isInitialFemaleSinglesChildEvent = true

        log("onCreate")
        log("Data size ${Data.chatList.size} ")

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        // Registering this activity as listener before loading means the load result reaches
        // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
        mRewardedVideoAd.rewardedVideoAdListener = this

        loadRewardedAd()


        loadVisitData()


        init()

        initAd()

        setListener()


        sendAnalyticsData()

    }
    /**
     * Starts an asynchronous load; the outcome arrives later in the listener callbacks at the top
     * of the class.
     */
    fun loadRewardedAd(){
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                AdRequest.Builder().build())
    }
    /**
     * Shows the ad only when a load has finished; otherwise the call just logs and returns, and no
     * reward callback follows.
     */
    fun showRewardedAd(){
        if(mRewardedVideoAd.isLoaded){
            log("ad is loaded")
            mRewardedVideoAd.show()
        }
        else{
            log("ad is not loaded")
        }
    }
    /**
     * Marks the activity as active in the companion object and chooses Firebase paths from stored
     * preferences before any listener is built.
     */
    private fun init(){
        isActive=true
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        PreferenceUtils.init(this)

        userName = PreferenceUtils.getUserName()
        //getting all the references
        val databaseInstance = FirebaseDatabase.getInstance()
        // An interest of "Male" reads only the male branch, "Female" only the female branch, and
        // any other value, such as an empty one, reads both.
        if(PreferenceUtils.getInterest() == "Male"){
            singlesMaleReference = databaseInstance.getReference("root/users/male/")
        }
        else if(PreferenceUtils.getInterest()=="Female"){
            singlesFemaleReference = databaseInstance.getReference("root/users/female/")
        }
        else {
            singlesMaleReference = databaseInstance.getReference("root/users/male/")
            singlesFemaleReference = databaseInstance.getReference("root/users/female/")
        }
        if(PreferenceUtils.getGender()=="Male"){
            userReference = databaseInstance.getReference("root/users/male/${PreferenceUtils.getUserName()}")
        }
        else{
            userReference = databaseInstance.getReference("root/users/female/${PreferenceUtils.getUserName()}")
        }
        // The chat list is keyed by the stored username, the same key used for the visits,
        // visitors and user references.
        chatListReference = databaseInstance.getReference("root/chatlist/${PreferenceUtils.getUserName()}")

        // getSinglesData assigns the singles references again with the same paths before it
        // attaches listeners, and getChatData only builds the chat listeners, which onResume
        // attaches.
        getSinglesData()
        getChatData()


        // An empty stored latitude means no location has been saved yet, so the location flow runs
        // instead of opening the profile tab; getLocation opens the profile itself after a fix.
        if(PreferenceUtils.getLatitude() != ""){
            open(FragType.PROFILE)
        }
        else {
            locationPermissions()
        }

    }

    private fun initAd() {
         // GoogleAds takes the banner view from the layout; its start, stop and destroy calls are
         // tied to onResume, onPause and onDestroy.
         googleAds = GoogleAds(this,findViewById(R.id.adView))
    }

    private fun sendAnalyticsData() {
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Main Activity")
    }

    /**
     * Builds but does not attach the two chat listeners; onResume attaches them and onStop removes
     * them, so this must run before the first onResume.
     */
    private fun getChatData(){
        val chatList = Data.chatList
        // Used as a one-time loader: it removes itself on the first snapshot, so later changes
        // reach only the child listener.
        chatListValueListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                chatListReference.removeEventListener(this)
            }

            override fun onDataChange(data: DataSnapshot) {
                // Clearing the flag before anything else lets the child listener treat every later
                // addition as new, even if parsing below fails.
                isInitialChatChildEvent =false
                chatListReference.removeEventListener(this)
                // An empty chat node leaves Data.chatList empty and notifies no listener.
                if(data.hasChildren()){
                    for (d in data.children){
                        try {
                            val chatListItem = d.getValue(ChatListItem::class.java)
                            if(chatListItem!=null){
                                // Every loaded chat starts with an unread count of 0, and the
                                // notification names below then raise it.
                                chatList.add(ChatListItemWrapper(0, chatListItem))
                            }
                        }catch (e : Exception){}
                    }
                    //for showing notification
                    val names = (PreferenceUtils.getNotificationMessagesString()).trim().split("//://")
                    // The stored notification names are split on "//://" and each name adds one to
                    // the unread count of the first chat with that username; for example
                    // "ann//://bob//://ann" gives ann 2 and bob 1.
                    if(names.isNotEmpty()){
                        log("names not empty")
                        for(name in names){
                            for(chat in chatList){
                                if(chat.chatListItem.username == name){
                                    chat.unreadCount = chat.unreadCount + 1
                                    break
                                }
                            }
                        }
                    }
                    else{
                        log("names empty")
                    }

                    // The fragment may not have registered yet, so the update call is skipped
                    // until it has.
                    if(this@MainActivity::updateChatListListener.isInitialized)
                        updateChatListListener.onChatItemAdded()

                }
            }
        }


        // Stays attached between onResume and onStop and merges each new chat entry into
        // Data.chatList, once the initial load has finished.
        chatListChildListener = object : ChildEventListener{
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                // Additions that arrive while the initial load is still pending are ignored here,
                // because the value listener adds the whole list.
                if(!isInitialChatChildEvent){
                    log("!isInitialChatChildEvent onChildAdded")
                    try {
                        val chatListItem = data.getValue(ChatListItem::class.java)
                        if(chatListItem!=null){
                            //update view if item exists else add item to list
                            if(ChatActivity.chatIsOpened && ChatActivity.staticOtherName==chatListItem.username){
                                var isContain = false
                                for(chat in chatList){
                                    if(chat.chatListItem.username==chatListItem.username){
                                        log("EXISTS")
                                        isContain = true
                                        chat.chatListItem.lastmessage = chatListItem.lastmessage
                                        chat.chatListItem.lastsent = chatListItem.lastsent
                                        break
                                    }
                                }
                                if(!isContain){
                                    // A user not yet in the list is appended with an unread count
                                    // of 0, in every one of the four cases.
                                    chatList.add(ChatListItemWrapper(0, chatListItem))
                                    log("nOT EXISTS")
                                }

                            }
                            else if(ChatActivity.chatIsOpened && ChatActivity.staticOtherName!=chatListItem.username){
                                var isContain = false
                                for(chat in chatList){
                                    if(chat.chatListItem.username==chatListItem.username){
                                        log("EXISTS")
                                        isContain = true
                                        chat.chatListItem.lastmessage = chatListItem.lastmessage
                                        chat.chatListItem.lastsent = chatListItem.lastsent
                                        chat.unreadCount = chat.unreadCount + 1
                                        break
                                    }
                                }
                                if(!isContain){
                                    chatList.add(ChatListItemWrapper(0, chatListItem))
                                    log("nOT EXISTS")
                                }

                            }
                            else if(ChatsFragment.chatListFragmentActive){
                                var isContain = false
                                for(chat in chatList){
                                    if(chat.chatListItem.username==chatListItem.username){
                                        log("EXISTS")
                                        isContain = true
                                        chat.chatListItem.lastmessage = chatListItem.lastmessage
                                        chat.chatListItem.lastsent = chatListItem.lastsent
                                        chat.unreadCount = chat.unreadCount + 1
                                        break
                                    }
                                }
                                if(!isContain){
                                    chatList.add(ChatListItemWrapper(0, chatListItem))
                                    log("NOT EXISTS")
                                }
                                Log.e("FirebaseChat" , "onChildAdded")
                                if(this@MainActivity::updateChatListListener.isInitialized)
                                    updateChatListListener.onChatItemAdded()
                            }
                            else if(!ChatsFragment.chatListFragmentActive){
                                var isContain = false
                                for(chat in chatList){
                                    if(chat.chatListItem.username==chatListItem.username){
                                        log("EXISTS")
                                        isContain = true
                                        chat.chatListItem.lastmessage = chatListItem.lastmessage
                                        chat.chatListItem.lastsent = chatListItem.lastsent
                                        chat.unreadCount = chat.unreadCount + 1
                                        break
                                    }
                                }
                                if(!isContain){
                                    chatList.add(ChatListItemWrapper(0, chatListItem))
                                    log("nOT EXISTS")
                                }

                            }

                        }
                    }catch (e : Exception){}

                }
            }

            override fun onChildRemoved(data: DataSnapshot) {

            }
        }

    }

    /**
     * Rebuilds Data.singlesList by interest, pairing a one-shot value listener that loads the
     * whole branch with a child listener that appends later additions. The value listener removes
     * itself after its first snapshot, while the child listener stays attached until onStop.
     * Calling this again clears the list and registers a fresh pair of listeners.
     */
    fun getSinglesData(){
        log("getSinglesData() : ")
        // Clearing first means profiles from an earlier call do not stay in the list next to the
        // new snapshot.
        Data.singlesList.clear()

        if(PreferenceUtils.getInterest() == "Male"){
            singlesMaleReference = FirebaseDatabase.getInstance().getReference("root/users/male/")
        }
        else if(PreferenceUtils.getInterest()=="Female"){
            singlesFemaleReference = FirebaseDatabase.getInstance().getReference("root/users/female/")
        }
        else{
            singlesMaleReference = FirebaseDatabase.getInstance().getReference("root/users/male/")
            singlesFemaleReference = FirebaseDatabase.getInstance().getReference("root/users/female/")
        }
        // The same interest test as above picks which listeners to build, so a reference and its
        // listeners are always set together.
        if(PreferenceUtils.getInterest() == "Male"){
            log("Get singles data for Male")
            singlesMaleChildEventListener = object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    // Additions before the first value snapshot are skipped, since that snapshot
                    // already contains them.
                    if(!isInitialMaleSinglesChildEvent){
                        log("singlesChildEventListener onAdded")
                        try {
                                val profile = snapshot.getValue(Profile::class.java)
                                if (profile != null)
                                {
                                    // Each new profile is appended and the fragment is told at
                                    // once, one call per addition.
                                    Data.singlesList.add(profile)
                                    if(::updateSinglesLoadedListener.isInitialized)
                                        updateSinglesLoadedListener.onSinglesLoaded()
                                }

                        }catch (e : Exception){
                            log(e.localizedMessage)
                        }
                    }

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }
            }
            // Fills the list from the whole male branch in one pass and then stops listening, so
            // later changes come only through the child listener.
            singlesMaleValueEventListener = object : ValueEventListener {
                override fun onDataChange(data: DataSnapshot) {
                    // With a single branch this listener may clear the list, since no other
                    // snapshot shares it.
                    Data.singlesList.clear()
                    singlesMaleReference.removeEventListener(this)
                    isInitialMaleSinglesChildEvent = false
                    log("singlesValueEventListener on data change")
                    if (data.hasChildren()) {
                        val currentUserId = PreferenceUtils.getUserName()
                        log("singlesValueEventListener has children")
                        for (d in data.children) {
                            try{
                                val profile = d.getValue(Profile::class.java)
                                // The current user's own profile is left out by comparing uniqueId
                                // with the stored username.
                                if(profile != null && profile.uniqueId!=currentUserId)
                                    Data.singlesList.add(profile)

                            }catch(e:Exception){
                               log(e.localizedMessage)
                            }

                        }
                        // Listeners are told only when the branch had children; an empty branch
                        // leaves the list empty and sends no call.
                        if(::updateSinglesLoadedListener.isInitialized)
                            updateSinglesLoadedListener.onSinglesLoaded()
                    } else {
                        log("singlesValueEventListener has no children")

                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    log("onCancelled error ${error.message}")
                    singlesMaleReference.removeEventListener(this)
                }
            }
            // The child listener is attached first but skips additions until this value listener
            // has delivered its snapshot and cleared the flag.
            singlesMaleReference.addChildEventListener(singlesMaleChildEventListener)
            singlesMaleReference.addValueEventListener(singlesMaleValueEventListener)
        }
        else if(PreferenceUtils.getInterest()=="Female"){
            log("Get singles data for Female")
            // Mirrors the male case for the female branch, with its own initial flag.
            singlesFemaleChildEventListener = object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if(!isInitialFemaleSinglesChildEvent){
                        log("singlesChildEventListener onAdded")
                        try {
                               val profile = snapshot.getValue(Profile::class.java)
                                if (profile != null)
                                {
                                    Data.singlesList.add(profile)
                                    if(::updateSinglesLoadedListener.isInitialized)
                                        updateSinglesLoadedListener.onSinglesLoaded()
                                }

                        }catch (e : Exception){
                            log(e.localizedMessage)

                        }
                    }

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }
            }
            // Same one-shot load as the male case, clearing and refilling Data.singlesList from
            // the female branch.
            singlesFemaleValueEventListener = object : ValueEventListener {
                override fun onDataChange(data: DataSnapshot) {
                    Data.singlesList.clear()
                    singlesFemaleReference.removeEventListener(this)
                    isInitialFemaleSinglesChildEvent=false
                    log("singlesValueEventListener on data change")
                    if (data.hasChildren()) {
                        log("singlesValueEventListener has children")
                        val currentUserId = PreferenceUtils.getUserName()
                        for (d in data.children) {
                            try{
                                log("${d.key}")
                                val profile = d.getValue(Profile::class.java)
                                // Own profile is excluded here as well, using the stored username
                                // as the id to compare.
                                if(profile != null && profile.uniqueId!=currentUserId)
                                    Data.singlesList.add(profile)
                            }catch (e:Exception){
                                log(e.localizedMessage)
                            }

                        }
                        if(::updateSinglesLoadedListener.isInitialized)
                            updateSinglesLoadedListener.onSinglesLoaded()
                    } else {
                        log("singlesValueEventListener has no children")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    log("onCancelled error ${error.message}")
                    singlesFemaleReference.removeEventListener(this)
                }
            }
            singlesFemaleReference.addChildEventListener(singlesFemaleChildEventListener)
            singlesFemaleReference.addValueEventListener(singlesFemaleValueEventListener)
        }
        else{
            // Interest in both genders attaches two independent pairs of listeners that write into
            // the same Data.singlesList.
            log("Get singles data for both")
            singlesMaleChildEventListener = object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if(!isInitialMaleSinglesChildEvent){
                        log("singlesChildEventListener onAdded")
                        try {
                            val profile = snapshot.getValue(Profile::class.java)
                            if (profile != null)
                            {
                                Data.singlesList.add(profile)
                                if(::updateSinglesLoadedListener.isInitialized)
                                    updateSinglesLoadedListener.onSinglesLoaded()
                            }

                        }catch (e : Exception){
                            log(e.localizedMessage)

                        }
                    }

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }
            }
            // This value listener does not clear the list, because the female snapshot adds to the
            // same list; a clear here could erase profiles already added from the other branch.
            singlesMaleValueEventListener = object : ValueEventListener {
                override fun onDataChange(data: DataSnapshot) {
                    singlesMaleReference.removeEventListener(this)
                    isInitialMaleSinglesChildEvent=false
                    log("singlesMaleValueEventListener on data change")
                    if (data.hasChildren()) {

                        val currentUserId = PreferenceUtils.getUserName()
                        log("singlesMaleValueEventListener has children ${data.childrenCount}")
                        for (d in data.children) {
                            try{
                                val profile = d.getValue(Profile::class.java)
                                if(profile!=null)
                                {
                                    // The own-profile filter sits inside the null check, so a
                                    // parsed profile is skipped only when its uniqueId equals the
                                    // stored username.
                                    if(profile.uniqueId!=currentUserId){
                                          Data.singlesList.add(profile)
                                    }
                                    log("male adding")
                                }
                            }catch (e:Exception){
                                log(e.localizedMessage)
                            }

                        }
                        // Each branch notifies on its own, so a fragment may get two
                        // onSinglesLoaded calls, one per gender.
                        if(::updateSinglesLoadedListener.isInitialized)
                            updateSinglesLoadedListener.onSinglesLoaded()
                    } else {
                        log("singlesValueEventListener has no children")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    log("onCancelled error ${error.message}")
                    singlesMaleReference.removeEventListener(this)
                }
            }
            // The male pair is attached before the female pair, but the two snapshots can come
            // back in either order.
            singlesMaleReference.addChildEventListener(singlesMaleChildEventListener)
            singlesMaleReference.addValueEventListener(singlesMaleValueEventListener)

            singlesFemaleChildEventListener = object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {}

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if(!isInitialFemaleSinglesChildEvent){
                        log("singlesFemaleChildEventListener onAdded")
                        try {
                            val profile = snapshot.getValue(Profile::class.java)
                            if (profile != null)
                            {
                                log("female child adding..")
                                Data.singlesList.add(profile)
                                if(::updateSinglesLoadedListener.isInitialized)
                                    updateSinglesLoadedListener.onSinglesLoaded()
                            }

                        }catch (e : Exception){
                            log(e.localizedMessage)
                        }
                    }

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }
            }
            // Female counterpart of the male value listener in this case, again without clearing
            // so the two branches stay merged.
            singlesFemaleValueEventListener = object : ValueEventListener {
                    override fun onDataChange(data: DataSnapshot) {
                        singlesFemaleReference.removeEventListener(this)
                        isInitialFemaleSinglesChildEvent=false
                        log("singlesValueFemaleEventListener on data change")
                        if (data.hasChildren()) {
                            val currentUserId = PreferenceUtils.getUserName()
                            log("singlesFemaleValueEventListener has children ${data.childrenCount}")

                            for (d in data.children) {
                                try{
                                    val profile = d.getValue(Profile::class.java)
                                    if(profile!=null)
                                    {
                                        if(profile.uniqueId!=currentUserId){
                                            Data.singlesList.add(profile)
                                        }
                                        log("female adding..")


                                    }
                                }catch (e:Exception){
                                    log(e.localizedMessage)
                                }

                            }
                            if(::updateSinglesLoadedListener.isInitialized)
                                updateSinglesLoadedListener.onSinglesLoaded()
                        } else {
                            log("singlesFemaleValueEventListener has no children")
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        log("onCancelled error ${error.message}")
                        singlesFemaleReference.removeEventListener(this)
                    }
                }
            // Both female listeners are attached here; onStop later removes only the child
            // listeners of both references.
            singlesFemaleReference.addChildEventListener(singlesFemaleChildEventListener)
            singlesFemaleReference.addValueEventListener(singlesFemaleValueEventListener)
        }


    }

    /**
     * All four tabs share one rule: with a stored latitude the tab opens, otherwise the location
     * flow starts and the tab is not opened.
     */
    private fun setListener(){
        findViewById<LinearLayout>(R.id.profileLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                log("profile clicked")
                if(PreferenceUtils.getLatitude() != ""){
                    open(FragType.PROFILE)
                }
                else{
                    log("profile clicked else")
                    locationPermissions()
                }

            }
        })

        // click listener for visits menu option
        findViewById<LinearLayout>(R.id.visitsLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                log("visits clicked")
                if(PreferenceUtils.getLatitude() != ""){
                    open(FragType.VISITS)
                }
                else{
                    log("visits clicked else")
                    locationPermissions()
                }

            }
        })
        // click listener for chats menu option
        findViewById<LinearLayout>(R.id.chatsLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                log("chats clicked")
                if(PreferenceUtils.getLatitude() != ""){
                    open(FragType.CHAT)
                }
                else{
                    log("chats clicked else")
                    locationPermissions()
                }
            }
        })
        // click listener for singles menu option

        findViewById<LinearLayout>(R.id.singleLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                log("singles clicked")
                if(PreferenceUtils.getLatitude() != ""){
                    open(FragType.SINGLES)
                }
                else{
                    log("singles clicked else")
                    locationPermissions()
                }
            }
        })
    }

    /**
     * Replaces whatever fragment is in the placeholder, resets all four tab styles, highlights the
     * chosen tab and counts the open toward the interstitial; the transaction is committed only
     * after the when block.
     */
    fun open(fragType: FragType) {
        val transaction = supportFragmentManager.beginTransaction()
        when (fragType) {
            FragType.CHAT -> {
                transaction.replace(R.id.placeholder, ChatsFragment.newInstance(), "ChatFragmentTag")
                normalizeBottomNavigationContent()
                findViewById<ImageView>(R.id.chatsIcon).setImageResource(R.drawable.chats_active)
                // Passing the view's current typeface keeps its font family and only switches the
                // style to bold.
                findViewById<TextView>(R.id.chatsText).setTypeface(findViewById<TextView>(R.id.chatsText).typeface, Typeface.BOLD)
                showInterstitial()
            }
            FragType.PROFILE -> {
                transaction.replace(R.id.placeholder, ProfileFragment.newInstance(), "ProfileFragmentTag")
                normalizeBottomNavigationContent()
                findViewById<ImageView>(R.id.profileIcon).setImageResource(R.drawable.profile_active)
                findViewById<TextView>(R.id.profileText).setTypeface(findViewById<TextView>(R.id.profileText).typeface, Typeface.BOLD)
                showInterstitial()
            }

            FragType.VISITS -> {
                transaction.replace(R.id.placeholder, VisitsMainFragment.newInstance(), "VisitsFragmentTag")
                normalizeBottomNavigationContent()
                findViewById<ImageView>(R.id.visitsIcon).setImageResource(R.drawable.visits_active)
                findViewById<TextView>(R.id.visitsText).setTypeface(findViewById<TextView>(R.id.visitsText).typeface, Typeface.BOLD)
                showInterstitial()
            }
            FragType.SINGLES -> {
                transaction.replace(R.id.placeholder, SinglesFragment.newInstance(), "SinglesFragmentTag")
                normalizeBottomNavigationContent()
                findViewById<ImageView>(R.id.singlesIcon).setImageResource(R.drawable.singles_active)
                findViewById<TextView>(R.id.singlesText).setTypeface(findViewById<TextView>(R.id.singlesText).typeface, Typeface.BOLD)
                showInterstitial()
            }
        }
        transaction.commit()
    }

    private fun showInterstitial() {
        // The postfix increment compares the old value, so counters 0 and 1 skip and 2 shows the
        // ad and resets, meaning every third open, including the profile opened from init or
        // getLocation, shows an interstitial.
        if (adCounter++>=2){
            InterstitialAdSingleton.getInstance(this).showInterstitial()
            adCounter =0
        }

    }

    /**
     * Resetting all four tabs first means only the tab highlighted afterwards in open appears
     * active.
     */
    private fun normalizeBottomNavigationContent() {
        findViewById<TextView>(R.id.chatsText).setTypeface(null , Typeface.NORMAL)
        findViewById<TextView>(R.id.profileText).setTypeface(null , Typeface.NORMAL)
        findViewById<TextView>(R.id.visitsText).setTypeface(null , Typeface.NORMAL)
        findViewById<TextView>(R.id.singlesText).setTypeface(null , Typeface.NORMAL)

        findViewById<ImageView>(R.id.profileIcon).setImageResource(R.drawable.profile_inactive)
        findViewById<ImageView>(R.id.chatsIcon).setImageResource(R.drawable.chats_inactive)
        findViewById<ImageView>(R.id.singlesIcon).setImageResource(R.drawable.singles_inactive)
        findViewById<ImageView>(R.id.visitsIcon).setImageResource(R.drawable.visits_inactive)
    }


    /**
     * Asks for coarse location through Dexter with LocationPermissionListener: a grant leads on to
     * getLocation, a rationale dialog can continue the request, a permanent denial offers the app
     * settings screen, and a plain denial does nothing until the next tab click asks again.
     */
    private fun locationPermissions(){
        Dexter.withActivity(this).withPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION).withListener(LocationPermissionListener(this)).check()
    }



    /**
     * Checks that device settings meet a balanced-power request, then waits for one fix, stores
     * it, geocodes it and opens the profile tab. When the settings check fails with a resolvable
     * error, the system dialog is started with request code 12, which onActivityResult handles.
     */
    @SuppressLint("MissingPermission")
    fun getLocation() {
        log("getlocation")
        var locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(response: LocationSettingsResponse?) {
                // location settings are satisfied, wait for a single fix and store it
                locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        // A null result returns early and leaves the updates registered, so the
                        // callback keeps waiting for a real fix.
                        val location = locationResult?.lastLocation ?: return
                        // Removing the callback before anything else turns the update stream into
                        // a single fix.
                        fusedLocationClient.removeLocationUpdates(this)
                        locationCallback = null
                        lat = location.latitude.toString()
                        long = location.longitude.toString()
                        // setCity needs lat and long already assigned, which is why it comes right
                        // after them.
                        setCity()
                        open(FragType.PROFILE)
                    }
                }
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                if(exception is ResolvableApiException){

                    log("task failure ${exception.message}")

                    try {
                        // Request code 12 is the value onActivityResult tests for to tell this
                        // dialog's result apart.
                        exception.startResolutionForResult(this@MainActivity,12)
                    } catch (e : IntentSender.SendIntentException){}
                }
            }
        })
    }


    /**
     * Writes lat and long to both Firebase and preferences, then reverse-geocodes the fix into one
     * address and adds the city only when a non-empty locality came back. Without a Geocoder a
     * dialog is shown and no city is stored.
     */
    fun setCity(){
        // Storing the preference latitude here is what lets the tab clicks and init open
        // fragments from now on.
        userReference.child("lat").setValue(lat)
        userReference.child("long").setValue(long)
        PreferenceUtils.setLatitude(lat)
        PreferenceUtils.setLongitude(long)
        if(Geocoder.isPresent()){
            val geocoder = Geocoder(this, Locale.getDefault())
            var listAddresses : List<Address> = listOf()
            try {
                // The strings from getLocation are parsed back into doubles, and at most one
                // address is requested.
                listAddresses = geocoder.getFromLocation(lat.toDouble(), long.toDouble(), 1)
            } catch (ioException: IOException) {
                // Catch network or other I/O problems.
                log("not available")
                log("exception ${ioException.message}")
            }
            // Addresses with no locality are skipped, so an earlier stored city stays in place.
            if(listAddresses.isNotEmpty() && !listAddresses.get(0).locality.isNullOrEmpty()){
                val city = listAddresses[0].locality
                userReference.child("city").setValue(city)
                PreferenceUtils.setCity(city)
            }


        }
        else{
            MaterialDialog.Builder(this).title("Issues with device location").content("Your device doesn't seem to have location decoding service. Try restarting your phone.").positiveText("Okay").show()
        }
    }
    /**
     * True only when coarse location has been granted, checked through ContextCompat.
     */
    private fun permissionGiven() : Boolean {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Handles the settings dialog started with code 12: on RESULT_OK it logs the last known
     * location and asks for a fix again, now that location is on. Results from the settings
     * screen opened with code 101 reach the "request not 12" branch, and a cancelled dialog
     * reaches "result not ok".
     */
    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==12){
                log("Location Available now get location")
                getLocation()
                fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location>{
                    override fun onSuccess(location: Location?) {
                        log("add on success listenr")
                        // The last known location can be null right after location is turned on,
                        // so only the null case is logged apart.
                        if(location!=null){
                            log("add on successListener")
                            log(location.latitude.toString())
                            log(location.longitude.toString())
                        }
                        else{
                            log("location == null")
                        }
                    }

                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        log("failure listener ${e.message}")
                    }
                })
            }
            else{
                log("request not 12")
            }
        }
        else{
            log("result not ok")
        }

    }

    /**
     * Opens this app's details screen, the only place a permanently denied permission can be
     * granted again; it uses request code 101.
     */
    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    /**
     * Attaches child listeners only, so every existing visit and visitor first arrives through
     * onChildAdded one by one, followed by new ones as they are written.
     */
    private fun loadVisitData() {
        val databaseInstance = FirebaseDatabase.getInstance()
        visitsReference = databaseInstance.getReference("root/visit_list/visits/${PreferenceUtils.getUserName()}")
        visitorsReference = databaseInstance.getReference("root/visit_list/visitors/${PreferenceUtils.getUserName()}")

        visitsReference.addChildEventListener(getVisitsChildEvent())
        visitorsReference.addChildEventListener(getVisitorsChildEvent())
    }

    /**
     * Keeps the listener in a field so that onDestroy can remove the same instance.
     */
    private fun getVisitsChildEvent(): ChildEventListener {
        visitsChildEventListener = object : ChildEventListener{
            override fun onCancelled(error: DatabaseError) {}

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {}

            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {}

            // Each child is merged before the fragment is told, so the listener call sees the
            // updated list.
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                addToVisit(data)
                log("onVisitChildAdded")
                if(::visitAddedListener.isInitialized)
                    visitAddedListener.onVisitsAdded()

            }

            override fun onChildRemoved(data: DataSnapshot) {}

        }
        return visitsChildEventListener

    }

    /**
     * Same pattern as the visits listener for the visitors path, kept in its own field for removal
     * in onDestroy.
     */
    private fun getVisitorsChildEvent(): ChildEventListener {
        visitorsChildEventListener = object : ChildEventListener{
            override fun onCancelled(error: DatabaseError) {}

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {}

            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {}

            // Merges the visitor into Data.visitorList before telling the fragment.
            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                addToVisitor(data)
                log("onVisitorChildAdded")
                if(::visitorAddedListener.isInitialized)
                    visitorAddedListener.onVisitorAdded()



            }

            override fun onChildRemoved(data: DataSnapshot) {}

        }
        return visitorsChildEventListener

    }
    /**
     * Moves the arriving visit to the front of Data.visitsList, drops older entries equal to it by
     * ==, which uses Visit's equals, and keeps at most ten. For example, with v1 to v10 stored, a
     * new v11 gives v11 then v1 to v9; a repeated v5 gives v5, v1 to v4, v6 to v10.
     */
    @Synchronized
    fun addToVisit(data: DataSnapshot){
        log("addToVisit")
        try {
            val visit = data.getValue(Visit::class.java)
            val visits = Data.visitsList
            val temp = ArrayList<Visit>()
            if (visit != null) {
                visits.removeAll { it == visit }
                    temp.add(visit)
                for ((index, item) in visits.withIndex()) {
                    // Stopping at index 9 copies at most nine older entries, so with the new visit
                    // the list never passes ten.
                    if (index == 9) {
                        break
                    }
                    temp.add(item)
                }

                // Clear and addAll keep the same list instance, so anyone holding Data.visitsList
                // sees the new order.
                visits.clear()
                visits.addAll(temp)
            }

        }catch (e : Exception){}
    }
    /**
     * Same move-to-front, no-duplicate, ten-item rule as addToVisit, applied to Data.visitorList;
     * a parse failure leaves the list unchanged.
     */
    @Synchronized
    fun addToVisitor(data: DataSnapshot){
        log("add to visitor")
        try {
            val visitor = data.getValue(Visit::class.java)
            val visitors = Data.visitorList
            val temp = ArrayList<Visit>()
            if (visitor != null) {
               visitors.removeAll { it == visitor }
                    temp.add(visitor)
                for ((index, item) in visitors.withIndex()){
                    if (index == 9) {
                        break
                    }
                    temp.add(item)
                }

                visitors.clear()
                visitors.addAll(temp)

            }
        }catch (e : Exception){}
    }

    /**
     * Detaches the chat listeners and the singles child listeners, then sets the initial flags
     * back to true so the next onResume again loads the chat list in one pass before single
     * additions count.
     */
    override fun onStop() {
        log("onStop")
        chatListReference.removeEventListener(chatListChildListener)
        chatListReference.removeEventListener(chatListValueListener)
        // Only the references chosen by the interest are set, so the isInitialized checks keep the
        // unset one from throwing.
        if(this::singlesMaleReference.isInitialized)
            singlesMaleReference.removeEventListener(singlesMaleChildEventListener)
        if(this:: singlesFemaleReference.isInitialized)
            singlesFemaleReference.removeEventListener(singlesFemaleChildEventListener)

        isInitialChatChildEvent = true
        isInitialFemaleSinglesChildEvent = true
        isInitialMaleSinglesChildEvent = true
        super.onStop()
    }

    /**
     * onStop removed the singles child listeners, so the singles are loaded and listened to anew.
     */
    override fun onRestart() {
        super.onRestart()
        getSinglesData()
    }

    /**
     * The chat list is cleared before the value listener is attached again, because that listener
     * appends the whole snapshot and would otherwise add every chat once more on each resume.
     */
    override fun onResume() {
        log("onResume")
        super.onResume()
        mRewardedVideoAd.resume(this)
        googleAds.startAdsCall()
        Data.chatList.clear()
        chatListReference.addValueEventListener(chatListValueListener)
        chatListReference.addChildEventListener(chatListChildListener)
    }

    /**
     * Banner refresh and the rewarded ad are paused here and restarted in onResume.
     */
    override fun onPause() {
        googleAds.stopAdsCall()
        mRewardedVideoAd.pause(this)
        super.onPause()
    }

    /**
     * Visit listeners live for the whole activity, so they are removed only here, and the shared
     * chat, visit and visitor lists are emptied with them.
     */
    override fun onDestroy() {
        log("onDestroy")
        mRewardedVideoAd.destroy(this)

        googleAds.destroyAds()
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        visitorsReference.removeEventListener(visitorsChildEventListener)
        visitsReference.removeEventListener(visitsChildEventListener)
        Data.chatList.clear()
        Data.visitorList.clear()
        Data.visitsList.clear()
        super.onDestroy()
    }

    /**
     * Every message is logged at error level under the "MainActivity" tag.
     */
    fun log(message: String) {
        Log.e("MainActivity", message)
    }

    /**
     * Shared across instances and readable by other classes: swipeCounter starts at 2 and becomes
     * 3 after a reward or a failed load, isActive turns true in init, and adFailed stays true
     * until a rewarded ad loads.
     */
    companion object {
        var swipeCounter = 2
        var isActive=false
        var adFailed = true
    }

}
