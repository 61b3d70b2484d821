/*
 * Runs the login screen, but only when the app was installed by the Play Store installer;
 * otherwise it shows a dialog that links to the store listing. A username already stored in
 * PreferenceUtils skips the form and opens MainActivity. Otherwise a login checks the input
 * locally, then looks the username up under the male users node and, if no record is there, under
 * the female node. A matching password copies the profile into PreferenceUtils, fetches the
 * messaging token, writes it to the tokens node and to the profile, and only then opens
 * MainActivity. isSourceValid decides whether the lifecycle callbacks touch the ads, and
 * finishReceiver lets the sign-up screen close this one with a broadcast.
 */
package com.selreno.mobologicsdating.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.ads.GoogleAds
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.utils.Connection
import com.selreno.mobologicsdating.utils.PreferenceUtils

class LoginActivity : AppCompatActivity() {

    /**
     * Set only in checkAppSource. While it is false, the lifecycle callbacks make no ad calls,
     * because googleAds is created only on the valid-source path.
     */
    private var isSourceValid:Boolean = false

    private lateinit var firebaseDatabase: FirebaseDatabase
    /**
     * The male, female and tokens references are assigned in init(), which runs before any click
     * listener that reads them is attached.
     */
    lateinit var maleReference: DatabaseReference
    lateinit var femaleReference: DatabaseReference
    /**
     * Holds one entry per user, keyed by profile uniqueId, whose value is the messaging token.
     */
    lateinit var tokensReference: DatabaseReference
    lateinit var activeUsersReference: DatabaseReference

    lateinit var googleAds: GoogleAds
    /**
     * Non-null only from its registration in the sign-up click until either the finish broadcast
     * arrives or onDestroy unregisters it.
     */
    private var finishReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout, ads and listeners are all set up inside checkAppSource, so a failed source check
        // leaves the screen without its form.
        checkAppSource()
    }

    private fun checkAppSource()
    {
        var manager = packageManager
        //get App Store name
        try {
            // getApplicationInfo(packageName, 0).packageName is this app's own package name, so
            // this asks which installer put the app on the device. The result is null when no
            // installer was recorded.
            var name: String? = manager.getInstallerPackageName(manager.getApplicationInfo(packageName, 0).packageName)
            // Comparing the constant to name tolerates null: a null installer gives false and
            // takes the invalid-source branch.
            if ("com.android.vending" == name)
            {
                log("App installed from app store")
                isSourceValid = true

                // Must run before getUserName, which reads from the preferences set up here.
                PreferenceUtils.init(this)
                val savedUserName = PreferenceUtils.getUserName()
                // A non-empty stored username comes from setUserName in an earlier successful
                // login. Because finish() is called inside onCreate, Android goes straight to
                // onDestroy without onResume, so the uninitialised googleAds is never touched in
                // onResume.
                if (savedUserName != "")
                {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                    return
                }
                // The layout must be set before initAds, init and setClickListeners, because each
                // of them finds views in activity_login.
                setContentView(R.layout.activity_login)
                title = "Login"
                initAds()

                init()
                setClickListeners()
                sendAnalyticsData()
            } else{
                // No layout is set on this path, so the dialog is the only content shown.
                isSourceValid = false
                showInvalidSourceDialog()
            }

        }catch (e:PackageManager.NameNotFoundException){
            // Thrown only if the lookup of the app's own package fails. In that case neither the
            // form nor the dialog appears, and isSourceValid stays false.
            e.printStackTrace()
        }
    }
    //Show dialog if user installed app from another source or website
    private fun showInvalidSourceDialog(){
        MaterialDialog.Builder(this)
                .title("Invalid App Source")
                .content("Please note that you have downloaded this app from an invalid source, please uninstall this version and reinstall it from Google Play Store.\n" +
                        "Have fun!")
                .positiveText("Download")
                .positiveColor(Color.parseColor("#07A9F9"))
                .negativeText("Cancel")
                .negativeColor(Color.parseColor("#CE0011"))
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    try {
                        // The market scheme is handled by an installed store app. If none can
                        // handle it, ActivityNotFoundException falls through to the web URL for
                        // the same package id.
                        startActivity( Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                    }
                })
                .onNegative(MaterialDialog.SingleButtonCallback {
                    dialog, _ -> dialog.dismiss()
                })
                .show()
    }

    private fun initAds() {
        // Depends on setContentView having run, because adView is looked up in activity_login.
        googleAds = GoogleAds(this, findViewById(R.id.adView))
    }

    override fun onResume() {
        super.onResume()
        if (isSourceValid)
        {
            // On the valid path onCreate has already created googleAds by the time onResume runs.
            googleAds.startAdsCall()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isSourceValid)
        {
            googleAds.stopAdsCall()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A stored username finishes the screen before its ads are set up
        if (isSourceValid && ::googleAds.isInitialized)
        {
            googleAds.destroyAds()
        }
        finishReceiver?.let { unregisterReceiver(it) }
    }

    private fun sendAnalyticsData(){
        // Reports this screen under the fixed name "Login activity".
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Login activity")
    }

    private fun init(){

        PreferenceUtils.init(this)

        firebaseDatabase = FirebaseDatabase.getInstance()

        setFilter()

        // The paths end in a slash; the lookups append child(username) beneath them, so each user
        // record sits at root/users/<gender>/<username>.
        maleReference = firebaseDatabase.getReference("root/users/male/")
        femaleReference = firebaseDatabase.getReference("root/users/female/")
        tokensReference = firebaseDatabase.getReference("root/tokens/")
    }

    //Filter emoji and other symbol characters
    private fun setFilter()
    {
        // Per the InputFilter contract, returning null keeps the inserted text and returning ""
        // drops it. Only the newly inserted range start..end is scanned, and one matching
        // character rejects the whole insertion. Pasting "hi😀" inserts nothing, because the emoji
        // is stored as a surrogate pair. A symbol such as '©' has type OTHER_SYMBOL and is
        // rejected the same way.
        val filter: InputFilter = InputFilter { source, start, end, _, _, _ ->
            for (i in start until end) {
                val type = Character.getType(source[i])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    return@InputFilter ""
                }
            }
            return@InputFilter null
        }
        val uniqueId = findViewById<EditText>(R.id.uniqueIdTextView)
        // Assigning the array replaces every filter already on the field with this single one.
        uniqueId.filters = arrayOf<InputFilter>(filter)

    }

    private fun setClickListeners() {

        findViewById<TextView>(R.id.signUpText).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // One receiver at a time, however often sign-up is opened; onDestroy drops it
                if (finishReceiver == null) {
                    finishReceiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            if (intent.action == "finish_activity") {
                                // Unregistering here and clearing the field makes the let in
                                // onDestroy skip it. Unregistering the same receiver twice throws
                                // IllegalArgumentException.
                                unregisterReceiver(this)
                                finishReceiver = null
                                finish()
                            }
                        }
                    }
                    // Registered before SignUpActivity starts, so a finish_activity broadcast sent
                    // from there is already being listened for.
                    registerReceiver(finishReceiver, IntentFilter("finish_activity"))
                }
                // This screen stays in the back stack. It closes only when the finish_activity
                // broadcast arrives.
                startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
                showInterstitial()
            }
        })

        findViewById<AppCompatButton>(R.id.buttonLogin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                hideKeyboard()
                login()
            }
        })

        findViewById<TextView>(R.id.forgotCredentialsTextView).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(this@LoginActivity, ForgotCredentialsActivity::class.java))
                showInterstitial()
            }
        })
    }

    private fun login() {

        // The progress bar is shown first. Each failing local check hides it again and shows
        // errorText, while a passing check leaves it running until a Firebase callback hides it.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorText).visibility = View.INVISIBLE

        // The checks run in order: connection, then username, then password. Only the first
        // failure's message is shown.
        if (Connection.isConnected(this)) {

            if (isUsernameValid()) {
                if (isPasswordValid()) {
                    // Every lookup starts at the male node. The female node is queried only when
                    // no male record has this username.
                    firebaseMaleLogin()
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorText).text = "Password not valid"
                }
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorText).text = "Username not valid"
            }
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorText).text = "No Internet Connection"
        }
    }

    private fun firebaseMaleLogin() {
        // Trimmed the same way as in isUsernameValid, so the key that is looked up is the value
        // that passed validation.
        val username = findViewById<EditText>(R.id.uniqueIdTextView).text.toString().trim()

        //Set a listener on current user in firebase database to check is profile is available or not
        maleReference.child(username).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Removing the listener on its first callback turns it into a single read. Without
                // this, the token write below would change the same record, fire onDataChange
                // again and rerun the whole login.
                maleReference.child(username).removeEventListener(this)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                // exists() is false when no child with this username is stored under the male
                // node, which sends the lookup on to the female node.
                if (dataSnapshot.exists()) {
                    //maleProfile exists
                    val profile: Profile? = dataSnapshot.getValue(Profile::class.java)
                    val password = findViewById<EditText>(R.id.passwordTextView).text.toString()
                    if (profile!=null) {
                        // A plain, case-sensitive string match: "Secret1" does not match a stored
                        // "secret1".
                        if (password == profile.password) {
                            // All profile fields are saved before the token request, so
                            // MainActivity finds them already set when it opens.
                            PreferenceUtils.setUserPassword(profile.password)
                            PreferenceUtils.setUserName(profile.uniqueId)
                            PreferenceUtils.setUserEmail(profile.email)
                            PreferenceUtils.setUserProfileUrl(profile.imgurl)
                            PreferenceUtils.setCity(profile.city)
                            PreferenceUtils.setGender(profile.gender)
                            PreferenceUtils.setUserAbout(profile.aboutme)
                            PreferenceUtils.setInterest(profile.interest)
                            PreferenceUtils.setDisplayName(profile.displayName)
                            PreferenceUtils.setUserAge(profile.age)
                            PreferenceUtils.setLatitude(profile.lat)
                            PreferenceUtils.setLongitude(profile.long)
                            // Clears any logged-out flag left by an earlier session.
                            PreferenceUtils.setHasLoggedOut(false)

                            val firebaseMessaging: FirebaseMessaging = FirebaseMessaging.getInstance()
                            // Automatic initialisation is switched on before the token is
                            // requested.
                            firebaseMessaging.setAutoInitEnabled(true)

                            FirebaseInstanceId.getInstance().instanceId
                                    .addOnSuccessListener { instanceIdResult ->
                                        log("token success listener")
                                        PreferenceUtils.setUserToken(instanceIdResult.getToken())
                                        // The token goes both to tokens/<uniqueId> and to the
                                        // profile's token child. Only the second write's result
                                        // decides whether MainActivity opens.
                                        tokensReference.child(profile.uniqueId).setValue(instanceIdResult.getToken())
                                        maleReference.child(profile.uniqueId).child("token").setValue(instanceIdResult.getToken())
                                                .addOnSuccessListener { aVoid ->
                                                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                                    // Tells MainActivity that it was opened by a fresh
                                                    // login.
                                                    intent.putExtra("fromLogin", true)
                                                    startActivity(intent)
                                                    finish()
                                                }
                                                .addOnFailureListener {
                                                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                                                    findViewById<TextView>(R.id.errorText).text = "Something went wrong, try again"
                                                }
                                    }
                                    .addOnFailureListener { e ->
                                        log("token failure" + e.message)
                                        // If the token fetch fails, a token stored by an earlier
                                        // login on this device is still enough to continue. An
                                        // empty stored token leaves the user on this screen with
                                        // an error.
                                        if (PreferenceUtils.getUserToken() != "") {
                                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                            intent.putExtra("fromLogin", true)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.errorText).text = "Something went wrong, try again"
                                        }
                                    }
                        } else {
                            snack("Password not valid")
                            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.errorText).text = "Password not valid"
                        }
                    }else {
                        snack("Password not valid")
                        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorText).text = "Password not valid"
                    }
                } else {
                    //maleProfile not exists
                    firebaseFemaleLogin()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // The listener is removed on cancellation as well, so it never fires again after
                // this error.
                maleReference.child(username).removeEventListener(this)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                toast(error.message)
            }
        })
    }

    /**
     * Follows the male flow against the female node, with two differences: it does not call
     * setAutoInitEnabled, and a missing record ends the search with an "Account doesn't exist"
     * message.
     */
    internal fun firebaseFemaleLogin() {
        val username = findViewById<EditText>(R.id.uniqueIdTextView).text.toString().trim()

        //Set a listener on currentUser in firebase database to check is profile is available or not
        femaleReference.child(username).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Removed on the first callback for the same reason as in the male lookup: the
                // token write would otherwise re-trigger this listener.
                femaleReference.child(username).removeEventListener(this)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                if (dataSnapshot.exists()) {
                    //female profile exists
                    val profile = dataSnapshot.getValue(Profile::class.java)
                    val password = findViewById<EditText>(R.id.passwordTextView).text.toString()
                    if (profile!=null) {
                        // The same case-sensitive password match as in the male lookup, followed
                        // by the same sequence of preference writes.
                        if (password == profile.password) {
                            PreferenceUtils.setUserPassword(profile.password)
                            PreferenceUtils.setUserName(profile.uniqueId)
                            PreferenceUtils.setUserEmail(profile.email)
                            PreferenceUtils.setUserProfileUrl(profile.imgurl)
                            PreferenceUtils.setCity(profile.city)
                            PreferenceUtils.setGender(profile.gender)
                            PreferenceUtils.setUserAbout(profile.aboutme)
                            PreferenceUtils.setInterest(profile.interest)
                            PreferenceUtils.setDisplayName(profile.displayName)
                            PreferenceUtils.setUserAge(profile.age)
                            PreferenceUtils.setLatitude(profile.lat)
                            PreferenceUtils.setLongitude(profile.long)
                            PreferenceUtils.setHasLoggedOut(false)

                            FirebaseInstanceId.getInstance().instanceId
                                    .addOnSuccessListener { instanceIdResult ->
                                        PreferenceUtils.setUserToken(instanceIdResult.getToken())
                                        tokensReference.child(profile.uniqueId).setValue(instanceIdResult.getToken())
                                        // As in the male flow, only this write's outcome controls
                                        // navigation. The write to tokensReference is not awaited.
                                        femaleReference.child(profile.uniqueId).child("token").setValue(instanceIdResult.getToken())
                                                .addOnSuccessListener { aVoid ->
                                                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                                    intent.putExtra("fromLogin", true)
                                                    startActivity(intent)
                                                    finish()
                                                }
                                                .addOnFailureListener {
                                                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                                                    findViewById<TextView>(R.id.errorText).text = "Something went wrong, try again"
                                                }
                                    }
                                    .addOnFailureListener {
                                        // Falls back to a token stored earlier, exactly as in the
                                        // male flow.
                                        if (PreferenceUtils.getUserToken() != "") {
                                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                            intent.putExtra("fromLogin", true)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.errorText).text = "Something went wrong, try again"
                                        }
                                    }
                        } else {
                            snack("Password not valid")
                            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.errorText).text = "Password not valid"
                        }
                    }else {
                        snack("Password not valid")
                        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorText).text = "Password not valid"
                    }
                } else {
                    //profile not exists
                    toast("Account doesn't exist with username $username, try sign up first")
                    // Reached only after neither the male node nor the female node had a child
                    // named by this username.
                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorText).text = "Account doesn't exist with username $username, try sign up first"
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // As with the male reference, the listener is removed when the read is cancelled.
                femaleReference.child(username).removeEventListener(this)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                toast(error.message)
            }
        })
    }

    private fun isUsernameValid(): Boolean {
        val username = findViewById<EditText>(R.id.uniqueIdTextView).text.toString().trim()
        // The username becomes a child key, so it rejects empty input, spaces and the characters
        // '.', '$', '[', ']', '#' and '/', which Firebase Realtime Database does not allow in
        // keys. "ann.b" fails, and " ann " is trimmed to "ann", which passes.
        return !(username.isEmpty() || username.contains(" ") || username.contains(".")
                || username.contains("$") || username.contains("[") ||
                username.contains("]") || username.contains("#") || username.contains("/"))
    }

    private fun isPasswordValid(): Boolean {
        val password = findViewById<EditText>(R.id.passwordTextView).text.toString()
        // Requires at least six characters: "abc12" (5) fails and "abc123" passes. The password is
        // not trimmed, so spaces count toward the length.
        return !password.isEmpty() && password.length > 5
    }

    fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view and so we can grab the correct window token from it.
        val view = currentFocus ?: View(this)
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)

    }

    internal fun showInterstitial(){
        // The ad is shown right after the next activity has been started, on both the sign-up and
        // forgot-credentials paths.
        InterstitialAdSingleton.getInstance(this).showInterstitial()
    }

    internal fun snack(message: String) {
        // The root view of the login button serves as the anchor from which Snackbar finds a
        // parent to attach to.
        Snackbar.make(findViewById<AppCompatButton>(R.id.buttonLogin).rootView, message, Snackbar.LENGTH_LONG).show()
    }

    internal fun log(message: String) {
        // Every message, including success traces, is logged at error priority under the tag
        // "LoginActivity".
        Log.e("LoginActivity", message)
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun finishIt(){}
    }
}
