/*
 * Collects sign-up details, validates them, and then registers the user in Firebase Realtime
 * Database under root/users/male or root/users/female according to the chosen gender. A click on
 * the sign-up button runs signUp, which checks the connection and every field in a fixed order;
 * only when all pass does signUpIfUsernameFree check the other gender's node, and then
 * signUpFirebase checks the user's own node. When the username is free, the entered values are
 * saved to PreferenceUtils and an instance ID token is fetched. The token is put into a Profile
 * that is written under the username, after which the activity opens SetProfileImageActivity and
 * finishes. The gender and interest fields, set by the radio handlers, are shared state that
 * decides which node is read and written.
 */
package com.selreno.mobologicsdating.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass
import com.selreno.mobologicsdating.ads.GoogleAds
import com.selreno.mobologicsdating.models.Profile
import com.selreno.mobologicsdating.utils.Connection
import com.selreno.mobologicsdating.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : AppCompatActivity() {


    private lateinit var firebaseDatabase: FirebaseDatabase
    // Set once in init from fixed paths; profiles are stored as children keyed by the username,
    // and the token node is keyed by the same username.
    private lateinit var maleUsersReference: DatabaseReference
    private lateinit var femaleUsersReference: DatabaseReference
    private lateinit var tokensReference: DatabaseReference
    private lateinit var activeUsersReference: DatabaseReference
    // Defaults are used when no radio button is clicked; gender also picks which node
    // signUpFirebase checks and writes, and which node signUpIfUsernameFree checks.
    private var gender = "Male"
    private var interest = "Female"
    // Assigned in initAds during onCreate, which runs before onResume, so the lifecycle methods
    // below can use it.
    lateinit var googleAds: GoogleAds

    // init must run before any sign-up can start, because it initialises PreferenceUtils and the
    // database references that signUpFirebase uses.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        title = "Sign Up"

        init()
        setListeners()
        initAds()
        sendAnalyticsData()
    }

    private fun init() {

        // Called before the PreferenceUtils setters in signUpFirebase, which only run after a
        // button click.
        PreferenceUtils.init(this)
        setFilter()
        val database = FirebaseDatabase.getInstance()
        maleUsersReference = database.getReference("root/users/male/")
        femaleUsersReference = database.getReference("root/users/female/")
        tokensReference = database.getReference("root/tokens/")
        activeUsersReference = database.getReference("root/activeusers/")
        // Spinner items come from the ages_array resource; signUpFirebase stores the selected
        // item's string form as the age.
        val ageAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.ages_array,
            R.layout.spinner_item_layout
        )
        // Specify the layout to use when the list of choices appears
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
// Apply the adapter to the spinner
        ageSpinner.adapter = ageAdapter
    }

    // The filter returns "" to drop the whole inserted chunk if any character in it is a surrogate
    // or OTHER_SYMBOL, and null to accept the chunk unchanged. For example, pasting "ab😀" inserts
    // nothing, because the emoji is stored as two surrogate chars.
    private fun setFilter() {
        // Rejects surrogate characters and other symbols such as emoji
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                val type = Character.getType(source[i])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    return@InputFilter ""
                }
            }
            null
        }
        // Assigning the array replaces any filters already set on the username field, and only
        // this field is filtered.
        uniqueIdTextView.filters = arrayOf(filter)
    }


    private fun initAds() {
        googleAds = GoogleAds(this, adView)
    }

    // Ad calls start and stop with the visible lifecycle, and destroyAds releases them in
    // onDestroy.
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

    private fun showInterstitial() {

    }

    private fun sendAnalyticsData() {
        // The screen name sent to analytics is a fixed string for this activity.
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Signup activity")
    }

    private fun setListeners() {
        buttonSignUp.setOnClickListener {

            // The keyboard is hidden first, so the form stays fully visible while the result is
            // shown.
            hideKeyboard()
            signUp()
        }
        signInText.setOnClickListener {
            // This activity is not finished here, so pressing back from login returns to the form.
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    // The progress bar is shown and the old error is hidden first. Each check runs only if the
    // previous one passed, so only the first failure is reported, and the spinner is hidden again.
    // For example, with no connection and an empty display name, only "No Internet Connection" is
    // shown.
    private fun signUp() {
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.INVISIBLE

        if (Connection.isConnected(this)) {
            if (isDisplayNameValid()) {
                if (isUsernameValid()) {
                    if (isEmailValid()) {
                        if (isPasswordValid()) {

                            // This is the only branch that keeps the progress bar visible, because
                            // it stays on until a Firebase callback hides it or the activity
                            // finishes.
                            signUpIfUsernameFree()

                        } else {
                            progressBar.visibility = View.INVISIBLE
                            errorText.visibility = View.VISIBLE
                            errorText.text = "Password not valid"
                        }
                    } else {
                        progressBar.visibility = View.INVISIBLE
                        errorText.visibility = View.VISIBLE
                        errorText.text = "Email not valid"
                    }
                } else {
                    progressBar.visibility = View.INVISIBLE
                    errorText.visibility = View.VISIBLE
                    // The message lists the same characters that isUsernameValid rejects.
                    errorText.text = "Username cannot be empty or contain \'.\', \$, [, ], /, #, and spaces"
                }
            } else {
                progressBar.visibility = View.INVISIBLE
                errorText.visibility = View.VISIBLE
                errorText.text = "Display name not valid"
            }
        } else {
            progressBar.visibility = View.INVISIBLE
            errorText.visibility = View.VISIBLE
            errorText.text = "No Internet Connection"
        }
    }

    // A username is unique across both genders, since login looks it up in either node
    private fun signUpIfUsernameFree() {
        // The trimmed id is the key looked up here and again in signUpFirebase.
        val uniqueId = uniqueIdTextView.text.toString().trim()
        // Only the opposite node is checked here, because the user's own node is checked in
        // signUpFirebase. For example, a gender of "Female" checks root/users/female's
        // counterpart, root/users/male.
        val otherUsersReference = if (gender == "Male") femaleUsersReference else maleUsersReference
        // A single-value listener fires once and needs no removal.
        otherUsersReference.child(uniqueId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                toast(databaseError.message)
                progressBar.visibility = View.INVISIBLE
            }

            override fun onDataChange(data: DataSnapshot) {
                if (data.exists()) {
                    progressBar.visibility = View.INVISIBLE
                    toast("Username already exists")
                } else {
                    signUpFirebase()
                }
            }
        })
    }

    // The method splits on gender into two matching paths that differ in which node they use and
    // in how the token write is chained. Each path saves the preferences, fetches a token, writes
    // the Profile, and then navigates.
    private fun signUpFirebase() {
        val uniqueId = uniqueIdTextView.text.toString().trim();
        if (gender == "Male") {

            // The listener removes itself in its first callback. Without that, the setValue below
            // would fire onDataChange again on the same child, which would then exist and produce
            // "Username already exists".
            maleUsersReference.child(uniqueId).addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    maleUsersReference.child(uniqueId)
                        .removeEventListener(this)
                    toast(databaseError.message)
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onDataChange(data: DataSnapshot) {
                    maleUsersReference.child(uniqueId)
                        .removeEventListener(this)
                    if (data.exists()) {
                        progressBar.visibility = View.INVISIBLE
                        toast("Username already exists")
                        return
                    }

                    // These values are read when Firebase answers, not when the button was
                    // pressed, so any edits made in between are what get stored.
                    val password = passwordTextView.text.toString()
                    val email = emailTextView.text.toString()
                    val age = ageSpinner.selectedItem.toString()
                    val displayName = displayNameText.text.toString()
                    val uniqueIdText = uniqueIdTextView.text.toString()

                    // The preferences are written before the token fetch and the profile write, so
                    // they are set whatever those later steps do.
                    PreferenceUtils.setUserPassword(password)
                    PreferenceUtils.setUserName(uniqueId)
                    PreferenceUtils.setUserEmail(email)
                    PreferenceUtils.setDisplayName(displayName)
                    PreferenceUtils.setInterest(interest)
                    PreferenceUtils.setGender(gender)
                    PreferenceUtils.setUserAge(age)
                    log("set gender gender is $gender")
                    PreferenceUtils.setGender(gender)
                    log("gender from pref = ${PreferenceUtils.getGender()} ")

                    // The token request is asynchronous. Success builds the Profile with the fresh
                    // token, and failure falls back to a token cached by an earlier successful
                    // fetch.
                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(instanceIdResult: InstanceIdResult) {

                            // The token is cached so that a later attempt whose token fetch fails
                            // can still register through onFailure.
                            PreferenceUtils.setUserToken(instanceIdResult.token)
                            // The username and email are trimmed inside the Profile, and the
                            // password is stored in it as entered.
                            val user = Profile(
                                displayName, uniqueIdText.trim(), email.trim(),
                                age, gender, interest, "", "", "",
                                "", "", password, instanceIdResult.token
                            )
                            // The steps are chained in order: first the profile write, then, only
                            // after it succeeds, the token entry under root/tokens, and only after
                            // that succeeds, the navigation.
                            maleUsersReference.child(uniqueId)
                                .setValue(user)
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(v: Void?) {
                                        tokensReference.child(uniqueIdText.trim())
                                            .setValue(instanceIdResult.token)
                                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                override fun onSuccess(v: Void?) {
                                                    progressBar.visibility = View.INVISIBLE
                                                    // Any receiver registered for the "finish_activity"
                                                    // action is told to close. This activity then opens
                                                    // SetProfileImageActivity and finishes, so back does
                                                    // not return to the form.
                                                    val intent = Intent("finish_activity")
                                                    sendBroadcast(intent)
                                                    startActivity(
                                                        Intent(
                                                            this@SignUpActivity,
                                                            SetProfileImageActivity::class.java
                                                        )
                                                    )
                                                    finish()
                                                }

                                            })
                                    }
                                })

                        }
                    })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(e: java.lang.Exception) {
                                // A non-empty cached token lets registration go ahead without a
                                // fresh token. Otherwise the user is asked to try again.
                                if (!PreferenceUtils.getUserToken().equals("")) {
                                    val user = Profile(
                                        displayName,
                                        uniqueIdText.trim(),
                                        email.trim(),
                                        age,
                                        gender,
                                        interest,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        password,
                                        PreferenceUtils.getUserToken()
                                    )
                                    // This fallback writes only the profile, and on success it
                                    // runs the same broadcast, navigate and finish steps as the
                                    // main path.
                                    maleUsersReference.child(uniqueIdText)
                                        .setValue(user)
                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(v: Void?) {
                                                val intent = Intent("finish_activity")
                                                sendBroadcast(intent)
                                                startActivity(
                                                    Intent(
                                                        this@SignUpActivity,
                                                        SetProfileImageActivity::class.java
                                                    )
                                                )
                                                finish()
                                            }

                                        })
                                } else {
                                    // The spinner is hidden because nothing else will end this
                                    // attempt.
                                    progressBar.visibility = View.INVISIBLE
                                    snack("something went wrong, try again")
                                }
                            }
                        })
                }
            })
        } else {

            // This mirrors the male branch against the female node, including removing the
            // listener so the later write does not retrigger it.
            femaleUsersReference.child(uniqueId).addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    femaleUsersReference.child(uniqueId)
                        .removeEventListener(this)
                    toast(databaseError.message)
                    progressBar.visibility = View.INVISIBLE
                }

                override fun onDataChange(data: DataSnapshot) {
                    femaleUsersReference.child(uniqueId)
                        .removeEventListener(this)
                    if (data.exists()) {
                        progressBar.visibility = View.INVISIBLE
                        toast("Username already exists")
                        return
                    }

                    val password = passwordTextView.text.toString()
                    val email = emailTextView.text.toString()
                    val age = ageSpinner.selectedItem.toString()
                    val displayName = displayNameText.text.toString()
                    val uniqueIdText = uniqueIdTextView.text.toString()

                    PreferenceUtils.setUserPassword(password)
                    PreferenceUtils.setUserName(uniqueId)
                    PreferenceUtils.setUserEmail(email)
                    PreferenceUtils.setDisplayName(displayName)
                    PreferenceUtils.setInterest(interest)
                    PreferenceUtils.setGender(gender)
                    PreferenceUtils.setUserAge(age)
                    log("set gender gender is $gender")
                    PreferenceUtils.setGender(gender)
                    log("gender from pref = ${PreferenceUtils.getGender()} ")

                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(instanceIdResult: InstanceIdResult) {

                            PreferenceUtils.setUserToken(instanceIdResult.token)
                            val user = Profile(
                                displayName, uniqueIdText.trim(), email.trim(),
                                age, gender, interest, "", "", "",
                                "", "", password, instanceIdResult.token
                            )
                            femaleUsersReference.child(uniqueId)
                                .setValue(user)
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(v: Void?) {
                                        // The token write is started without a listener, so
                                        // navigation follows the profile write directly and does
                                        // not wait for the token write.
                                        tokensReference.child(uniqueIdText.trim())
                                            .setValue(instanceIdResult.token)
                                        progressBar.visibility = View.INVISIBLE
                                        val intent = Intent("finish_activity")
                                        sendBroadcast(intent)
                                        startActivity(
                                            Intent(
                                                this@SignUpActivity,
                                                SetProfileImageActivity::class.java
                                            )
                                        )
                                        finish()
                                    }
                                })
                        }
                    })
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(e: java.lang.Exception) {
                                // This is the same cached-token fallback as the male branch, but
                                // it writes to the female node.
                                if (!PreferenceUtils.getUserToken().equals("")) {
                                    val user = Profile(
                                        displayName,
                                        uniqueIdText.trim(),
                                        email.trim(),
                                        age,
                                        gender,
                                        interest,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        password,
                                        PreferenceUtils.getUserToken()
                                    )
                                    femaleUsersReference.child(uniqueIdText)
                                        .setValue(user)
                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(v: Void?) {
                                                val intent = Intent("finish_activity")
                                                sendBroadcast(intent)
                                                startActivity(
                                                    Intent(
                                                        this@SignUpActivity,
                                                        SetProfileImageActivity::class.java
                                                    )
                                                )
                                                finish()
                                            }
                                        })
                                } else {
                                    progressBar.visibility = View.INVISIBLE
                                    snack("something went wrong, try again")
                                }
                            }
                        })

                }
            })

        }


    }


    // Ids other than the two gender radios leave gender unchanged.
    fun onGenderRadioClicked(view: View) {
        // Check which radio button was clicked
        when (view.getId()) {
            R.id.maleRadio -> {
                gender = "Male"
                log("male selected")
            }
            R.id.femaleRadio -> {
                gender = "Female"
                log("female selected")
            }
        }
    }


    // The interest is only carried into the preferences and the Profile, and it does not affect
    // which node is used. Unmatched ids leave it unchanged.
    fun onInterestsRadioClicked(view: View) {
        // Check which radio button was clicked
        when (view.getId()) {
            R.id.interestfemaleRadio ->
                interest = "Female"
            R.id.interestmaleRadio ->
                interest = "Male"
            R.id.interestBothRadio -> {
                interest = "Both"
                log("both selected")
            }
        }
    }

    private fun isEmailValid(): Boolean {
        val email = emailTextView.getText().toString()
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email)
            .matches()
    }

    // A whitespace-only name such as "   " trims to length 0 and is rejected.
    private fun isDisplayNameValid(): Boolean {
        val displayName = displayNameText.getText().toString()
        return displayName.trim().length > 0
    }

    // The rejected characters include those that Firebase Realtime Database disallows in keys,
    // plus the space, because the username becomes a child key. For example, "john.doe" is
    // rejected.
    private fun isUsernameValid(): Boolean {
        val userName = uniqueIdTextView.getText().toString()
        return !(userName.length == 0
                || userName.contains(" ")
                || userName.contains(".")
                || userName.contains("$")
                || userName.contains("[")
                || userName.contains("]")
                || userName.contains("#")
                || userName.contains("/"))
    }

    // Any length of 5 or less fails, so at least 6 characters are required. For example, "abcde"
    // is rejected and "abcdef" passes.
    private fun isPasswordValid(): Boolean {
        val password = passwordTextView.getText().toString()
        return !(password.length == 0
                || password.length <= 5)
    }


    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new unattached View is used so that there is still a view to
        // read a window token from.
        val view = currentFocus ?: View(this)
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun snack(message: String) {
        // The root view of the sign-up button anchors the snackbar to this activity's layout.
        Snackbar.make(buttonSignUp.rootView, message, Snackbar.LENGTH_LONG).show()
    }

    internal fun log(message: String) {
        // Messages are logged at error level under a fixed tag.
        Log.e("SignUpActivity", message)
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
