/*
 * Robolectric tests of LoginActivity: the installer-source check, skipping the form when a
 * username is stored, a successful login, the form's error messages and its links. login() builds
 * the activity, types a username and password, clicks login and calls idle() before the error text
 * or stored preferences are read.
 */
package com.selreno.mobologicsdating

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.activities.ForgotCredentialsActivity
import com.selreno.mobologicsdating.activities.LoginActivity
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.activities.SignUpActivity
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class StartAndLoginTest : AppTest() {

    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.uniqueIdTextView).setText(username)
        activity.findViewById<EditText>(R.id.passwordTextView).setText(password)
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        idle()
        return activity
    }

    private fun error(activity: LoginActivity) = activity.findViewById<TextView>(R.id.errorText).text.toString()

    @Test
    fun startFromAnotherSourceShowsOnlyTheInvalidSourceDialog() {
        // A null installer package is expected to count as another source. The invalid-source
        // dialog shows, the login form is never set up, and an interstitial load still fails with
        // code 3, the no-fill code the ad stubs always report.
        app.packageManager.setInstallerPackageName(app.packageName, null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Invalid App Source", dialog.titleView.text.toString())
        assertNull(activity.findViewById(R.id.buttonLogin))
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").any { it.msg.contains("failed to load: 3") })

        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun storedUsernameSkipsLogin() {
        PreferenceUtils.setUserName("ann")
        // Only create() runs: the redirect to MainActivity and the finish are expected during
        // onCreate, before the activity is shown.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginFindsTheFemaleProfileStoresItAndItsTokenAndOpensMain() {
        // ann is female, so her token is expected under users/female as well as under tokens.
        val ann = profile("ann", "Female", interest = "Male", city = "Oslo", lat = "59.9", long = "10.7")
        store(ann)
        val activity = login("ann", "secret1")

        assertEquals("ann", PreferenceUtils.getUserName())
        assertEquals("Oslo", PreferenceUtils.getCity())
        assertEquals("Male", PreferenceUtils.getInterest())
        assertEquals("59.9", PreferenceUtils.getLatitude())
        // The password must not appear in any value of the Settings preferences file.
        assertTrue(app.getSharedPreferences("Settings", 0).all.values.none { it.toString().contains("secret1") })
        val token = PreferenceUtils.getUserToken()
        assertTrue(token.isNotEmpty())
        assertEquals(token, snapshotValue("root/tokens/ann"))
        assertEquals(token, snapshotValue("root/users/female/ann/token"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("fromLogin", false))
    }

    @Test
    fun loginErrors() {
        store(profile("bob", "Male"))
        // A space or a # in the username, a five-character password, and a wrong password each
        // leave an error and no stored username.
        assertEquals("Username not valid", error(login("bo b", "secret1")))
        assertEquals("Username not valid", error(login("bo#b", "secret1")))
        assertEquals("Password not valid", error(login("bob", "12345")))
        assertEquals("Password not valid", error(login("bob", "wrong-one")))
        assertEquals("", PreferenceUtils.getUserName())
        assertEquals("Account doesn't exist with username carl, try sign up first", error(login("carl", "secret1")))

        // With no active network, the connectivity message is expected even with secret1, the
        // password that logged in ann, whose profile was also made without one.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("No Internet Connection", error(login("bob", "secret1")))
    }

    @Test
    fun linksOpenSignUpAndForgotCredentials() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.signUpText).performClick()
        assertEquals(SignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.forgotCredentialsTextView).performClick()
        assertEquals(ForgotCredentialsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // sign-up's broadcast closes the login screen
        activity.sendBroadcast(Intent("finish_activity"))
        idle()
        assertTrue(activity.isFinishing)
    }
}
