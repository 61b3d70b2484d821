/*
 * Persists the signed-in user's session and profile fields in one private SharedPreferences file
 * named "Settings", reached through static methods. init must be called first to open that file
 * into the shared mSettings field; every getter and setter then works on that single instance.
 * Each setter writes one key, and each getter returns a fallback when its key is absent: an empty
 * string for most, "Female" for interest, "Male" for gender and true for the logged-out flag.
 * clear removes every key at once, after which all getters return those fallbacks again.
 */
package com.selreno.mobologicsdating.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PreferenceUtils {
    companion object {

        /**
         * Silences lint's static-field warning for this field, which init fills with the
         * preferences object.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var mSettings: SharedPreferences
        /**
         * Must run before any getter or setter below is called; until then the lateinit field
         * throws on access.
         */
        @JvmStatic
        fun init(context: Context) {
            mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getUserToken(): String = mSettings.getString("token", "")

        @JvmStatic
        fun setUserToken(token: String) {
            val editor = mSettings.edit()
            editor.putString("token", token)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a getter called right after this sees the new token.
            editor.apply()
        }

        @JvmStatic
        fun getDisplayName(): String = mSettings.getString("displayname", "")

        @JvmStatic
        fun setDisplayName(displayname: String) {
            val editor = mSettings.edit()
            editor.putString("displayname", displayname)
            editor.apply()
        }

        @JvmStatic
        fun getCity(): String = mSettings.getString("my_city", "")

        @JvmStatic
        fun setCity(city: String) {
            val editor = mSettings.edit()
            editor.putString("my_city", city)
            editor.apply()
        }

        @JvmStatic
        fun getLatitude(): String = mSettings.getString("my_latitude", "")

        @JvmStatic
        fun setLatitude(latitude: String) {
            val editor = mSettings.edit()
            editor.putString("my_latitude", latitude)
            editor.apply()
        }

        @JvmStatic
        fun getLongitude(): String = mSettings.getString("my_longitude", "")

        @JvmStatic
        fun setLongitude(longitude: String) {
            val editor = mSettings.edit()
            editor.putString("my_longitude", longitude)
            editor.apply()
        }

        @JvmStatic
        fun getUserName(): String = mSettings.getString("username", "")

        @JvmStatic
        fun setUserName(username: String) {
            val editor = mSettings.edit()
            editor.putString("username", username)
            editor.apply()
        }

        @JvmStatic
        fun getInterest(): String = mSettings.getString("interest", "Female")

        @JvmStatic
        fun setInterest(interest: String) {
            val editor = mSettings.edit()
            editor.putString("interest", interest)
            editor.apply()
        }

        @JvmStatic
        fun getGender(): String = mSettings.getString("gender", "Male")

        @JvmStatic
        fun setGender(gender: String) {
            val editor = mSettings.edit()
            editor.putString("gender", gender)
            editor.apply()
        }

        @JvmStatic
        fun getUserAge(): String = mSettings.getString("userage", "")

        @JvmStatic
        fun setUserAge(userage: String) {
            val editor = mSettings.edit()
            editor.putString("userage", userage)
            editor.apply()
        }

        @JvmStatic
        fun getUserAbout(): String = mSettings.getString("userabout", "")

        @JvmStatic
        fun setUserAbout(userabout: String) {
            val editor = mSettings.edit()
            editor.putString("userabout", userabout)
            editor.apply()
        }

        @JvmStatic
        fun getUserEmail(): String = mSettings.getString("email", "")

        @JvmStatic
        fun setUserEmail(email: String) {
            val editor = mSettings.edit()
            editor.putString("email", email)
            editor.apply()
        }

        /**
         * After setUserPassword has run, this returns the stored "salt:hash" text, not the plain
         * password.
         */
        @JvmStatic
        fun getUserPassword(): String = mSettings.getString("password", "")

        /**
         * Keeps only a salted PBKDF2 hash ("salt:hash", Base64), never the password itself.
         */
        @JvmStatic
        fun setUserPassword(password: String) {
            // A fresh 16-byte salt on each call means the same password stores a different string
            // every time.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // 10,000 PBKDF2 iterations with a 256-bit key length yield a 32-byte hash.
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
            val editor = mSettings.edit()
            // NO_WRAP keeps both parts free of line breaks; the 16 salt bytes encode to 24
            // characters and the 32 hash bytes to 44, joined by a colon.
            editor.putString("password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP))
            editor.apply()
        }

        @JvmStatic
        fun getUserProfileUrl(): String = mSettings.getString("profileurl", "")

        @JvmStatic
        fun setUserProfileUrl(url: String) {
            val editor = mSettings.edit()
            editor.putString("profileurl", url)
            editor.apply()
        }

        @JvmStatic
        fun getNotificationMessagesString(): String = mSettings.getString("notification_message_string", "")

        @JvmStatic
        fun setNotificationMessagesString(string: String) {
            val editor = mSettings.edit()
            editor.putString("notification_message_string", string)
            // Unlike the apply calls above, commit writes synchronously on the calling thread
            // before returning; its boolean result is ignored.
            editor.commit()
        }


        /**
         * With no saved value the user counts as logged out, which also holds right after clear.
         */
        @JvmStatic
        fun getHasLoggedOut(): Boolean = mSettings.getBoolean("user_log_out", true)

        @JvmStatic
        fun setHasLoggedOut(hasLoggedOut: Boolean) {
            val editor = mSettings.edit()
            editor.putBoolean("user_log_out", hasLoggedOut)
            editor.commit()
        }

        @JvmStatic
        fun clear() {
            val editor = mSettings.edit()
            editor.clear()
            // commit makes the removal of all keys finish before clear returns.
            editor.commit()
        }
    }
}
