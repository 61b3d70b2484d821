/*
 * Runs SignUpActivity with filled-in forms and checks what it stores, what it reports and where it
 * goes next. The signUp helper builds a new activity on every call and types the four text fields.
 * It picks the same age spinner position, clicks any radio buttons passed in and presses sign up.
 * Successful sign-ups are read back from root/users, under the gender's lower-case node, and from
 * root/tokens. Failures are read from the error text or the latest toast.
 */
package com.selreno.mobologicsdating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.selreno.mobologicsdating.activities.SetProfileImageActivity
import com.selreno.mobologicsdating.activities.SignUpActivity
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignUpTest : AppTest() {

    /**
     * radios are view ids clicked in the order given. With none, the form's default choices stay.
     */
    private fun signUp(name: String, username: String, email: String, password: String, vararg radios: Int): SignUpActivity {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.displayNameText).setText(name)
        activity.findViewById<EditText>(R.id.uniqueIdTextView).setText(username)
        activity.findViewById<EditText>(R.id.emailTextView).setText(email)
        activity.findViewById<EditText>(R.id.passwordTextView).setText(password)
        // Position 12 is where the stored age "30" in the first test comes from.
        activity.findViewById<Spinner>(R.id.ageSpinner).setSelection(12)
        radios.forEach { activity.findViewById<View>(it).performClick() }
        activity.findViewById<View>(R.id.buttonSignUp).performClick()
        idle()
        return activity
    }

    private fun error(activity: SignUpActivity) = activity.findViewById<TextView>(R.id.errorText).text.toString()

    @Test
    fun signUpStoresTheProfileAndTokenClosesLoginAndAsksForAPhoto() {
        var loginClosed = false
        // The flag records that the finish_activity broadcast went out during sign-up.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loginClosed = true
            }
        }, IntentFilter("finish_activity"))

        val activity = signUp("Dana", "dana", "dana@mail.example", "secret1", R.id.femaleRadio, R.id.interestBothRadio)

        // A female profile is stored under root/users/female, keyed by the username.
        val stored = snapshotValue("root/users/female/dana") as Map<*, *>
        assertEquals("Dana", stored["displayName"])
        assertEquals("dana", stored["uniqueId"])
        assertEquals("dana@mail.example", stored["email"])
        assertEquals("30", stored["age"])
        assertEquals("Female", stored["gender"])
        assertEquals("Both", stored["interest"])
        assertEquals("secret1", stored["password"])
        // The same token goes to preferences, to the user record and to root/tokens.
        assertEquals(PreferenceUtils.getUserToken(), stored["token"])
        assertEquals(PreferenceUtils.getUserToken(), snapshotValue("root/tokens/dana"))
        assertEquals("Both", PreferenceUtils.getInterest())
        assertEquals("Female", PreferenceUtils.getGender())
        assertTrue(loginClosed)
        // After sign-up the photo screen opens and the sign-up screen finishes.
        assertEquals(SetProfileImageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theDefaultsAreAMaleInterestedInWomen() {
        // With no radio clicks the defaults apply: a male interested in women.
        signUp("Eric", "eric", "eric@mail.example", "secret1")
        val stored = snapshotValue("root/users/male/eric") as Map<*, *>
        assertEquals("Male", stored["gender"])
        assertEquals("Female", stored["interest"])
        assertEquals("secret1", stored["password"])
    }

    @Test
    fun validationErrors() {
        // Each case breaks one field: a name of only a space, a username with '#', an address
        // without '@', and a five-character password.
        assertEquals("Display name not valid", error(signUp(" ", "finn", "finn@mail.example", "secret1")))
        assertEquals("Username cannot be empty or contain '.', \$, [, ], /, #, and spaces",
            error(signUp("Finn", "fi#nn", "finn@mail.example", "secret1")))
        assertEquals("Email not valid", error(signUp("Finn", "finn", "finn-at-mail", "secret1")))
        assertEquals("Password not valid", error(signUp("Finn", "finn", "finn@mail.example", "12345")))
        // None of the refused attempts stored a record.
        assertNull(snapshotValue("root/users/male/finn"))

        // With no active network the sign-up is refused even though every field is valid.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("No Internet Connection", error(signUp("Finn", "finn", "finn@mail.example", "secret1")))
    }

    @Test
    fun anExistingUsernameIsRefused() {
        store(profile("gus", "Male"))
        // A taken username gives a toast, leaves the existing record untouched and opens no next
        // screen.
        val activity = signUp("Another Gus", "gus", "gus2@mail.example", "secret2")
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast())
        assertEquals("gus name", (snapshotValue("root/users/male/gus") as Map<*, *>)["displayName"])
        assertNull(shadowOf(activity).nextStartedActivity)

        // login looks a username up under both genders, so it is unique across them
        store(profile("hil", "Female"))
        signUp("Hil", "hil", "hil2@mail.example", "secret2")
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast())
        // hil exists only as a female, and no male record under the same username is written.
        assertNull(snapshotValue("root/users/male/hil"))
    }
}
