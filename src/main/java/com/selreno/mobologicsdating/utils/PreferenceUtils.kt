package com.selreno.mobologicsdating.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class PreferenceUtils {
    companion object {

        /**
         * Only the SharedPreferences handle is kept, not the context passed to init.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var mSettings: SharedPreferences
        /**
         * Must run before any property below is read or written; until then the lateinit field
         * throws on access.
         */
        @JvmStatic
        fun init(context: Context) {
            mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        }

        /**
         * Every getter returns its stated default when the key is absent, so an empty string means
         * "never set", not null.
         */
        @JvmStatic
        var userToken: String
            get() = mSettings.getString("token", "")
            set(token) {
                val editor = mSettings.edit()
                editor.putString("token", token)
                editor.apply()
            }

        @JvmStatic
        var displayName: String
            get() = mSettings.getString("displayname", "")
            set(displayname) {
                val editor = mSettings.edit()
                editor.putString("displayname", displayname)
                editor.apply()
            }

        @JvmStatic
        var city: String
            get() = mSettings.getString("my_city", "")
            set(displayname) {
                val editor = mSettings.edit()
                editor.putString("my_city", displayname)
                editor.apply()
            }

        @JvmStatic
        var latitude: String
            get() = mSettings.getString("my_latitude", "")
            set(latitude) {
                val editor = mSettings.edit()
                editor.putString("my_latitude", latitude)
                editor.apply()
            }

        @JvmStatic
        var longitude: String
            get() = mSettings.getString("my_longitude", "")
            set(longitude) {
                val editor = mSettings.edit()
                editor.putString("my_longitude", longitude)
                editor.apply()
            }

        @JvmStatic
        var userName: String
            get() = mSettings.getString("username", "")
            set(username) {
                val editor = mSettings.edit()
                editor.putString("username", username)
                editor.apply()
            }

        /**
         * Unlike the other strings, interest defaults to "Female" and gender to "Male" when
         * nothing has been stored.
         */
        @JvmStatic
        var interest: String
            get() = mSettings.getString("interest", "Female")
            set(gender) {
                val editor = mSettings.edit()
                editor.putString("interest", gender)
                editor.apply()
            }

        @JvmStatic
        var gender: String
            get() = mSettings.getString("gender", "Male")
            set(gender) {
                val editor = mSettings.edit()
                editor.putString("gender", gender)
                editor.apply()
            }

        @JvmStatic
        var userAge: String
            get() = mSettings.getString("userage", "")
            set(userage) {
                val editor = mSettings.edit()
                editor.putString("userage", userage)
                editor.apply()
            }

        @JvmStatic
        var userAbout: String
            get() = mSettings.getString("userabout", "")
            set(usergender) {
                val editor = mSettings.edit()
                editor.putString("userabout", usergender)
                editor.apply()
            }

        @JvmStatic
        var userEmail: String
            get() = mSettings.getString("email", "")
            set(email) {
                val editor = mSettings.edit()
                editor.putString("email", email)
                editor.apply()
            }

        @JvmStatic
        var userPassword: String
            get() = mSettings.getString("password", "")
            set(password) {
                val editor = mSettings.edit()
                editor.putString("password", password)
                editor.apply()
            }

        @JvmStatic
        var userProfileUrl: String
            get() = mSettings.getString("profileurl", "")
            set(url) {
                val editor = mSettings.edit()
                editor.putString("profileurl", url)
                editor.apply()
            }

        @JvmStatic
        var notificationMessagesString: String
            get() = mSettings.getString("notification_message_string", "")
            set(string) {
                val editor = mSettings.edit()
                editor.putString("notification_message_string", string)
                // commit writes synchronously, so the value is on disk before the setter returns;
                // the apply setters above persist in the background.
                editor.commit()
            }


        /**
         * Defaults to true, so a fresh install or a cleared store reads as logged out.
         */
        @JvmStatic
        var hasLoggedOut: Boolean
            get() = mSettings.getBoolean("user_log_out", true)
            set(hasLoggedOut) {
                val editor = mSettings.edit()
                editor.putBoolean("user_log_out", hasLoggedOut)
                editor.commit()
            }

        @JvmStatic
        fun clear() {
            val editor = mSettings.edit()
            editor.clear()
            editor.commit()
        }
    }
}
