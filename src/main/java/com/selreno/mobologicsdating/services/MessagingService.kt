/*
 * Turns Firebase Cloud Messaging data payloads into system notifications. A payload carrying
 * "package_name" becomes a promotional notification through sendNotification, which opens
 * MainActivity. A payload carrying only "message" becomes a chat notification through
 * getMessageNotification, which opens ChatActivity for the sender, unless that conversation is
 * already open or the chat list is showing with no chat open. Pictures named in the payload are
 * downloaded by getBitmapFromUrl into the two bitmap fields, which persist on the service instance
 * and are read when the notification is built. onNewToken stores a new push token in preferences
 * and in the Firebase database under the saved user name.
 */
package com.selreno.mobologicsdating.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.Log

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.enums.NotificationId
import com.selreno.mobologicsdating.fragments.ChatsFragment
import com.selreno.mobologicsdating.utils.PreferenceUtils

import java.net.HttpURLConnection
import java.net.URL

@Suppress("unused")
class MessagingService : FirebaseMessagingService() {

    /**
     * Never cleared once set; every reader checks isInitialized first because no download may have
     * succeeded yet.
     */
    lateinit var largeIconBitmap: Bitmap
    /**
     * Read only by sendNotification, as the big picture of a promotional notification.
     */
    lateinit var promotionalBitmap: Bitmap

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        log("Message Received")
        log("remoteMessage.notification ${remoteMessage.notification}")
        // PreferenceUtils is initialised here, before addToString reads and writes it.
        PreferenceUtils.init(this)
        // The presence of "package_name" alone selects the promotional path; no other key is
        // checked first.
        if (remoteMessage.data.containsKey("package_name")) {
            val body = remoteMessage.data["message"]
            val packageName = remoteMessage.data["package_name"]
            val title = remoteMessage.data["title"]
            val promotionalImageURI = remoteMessage.data["promotional_image"]
            val largeIconURI = remoteMessage.data["largeIconURI"]

            // A missing key or a failed download leaves that picture as it was; the notification is
            // still posted with the pictures this service holds.
            promotionalImageURI?.let { getBitmapFromUrl(it) }?.let { promotionalBitmap = it }
            largeIconURI?.let { getBitmapFromUrl(it) }?.let { largeIconBitmap = it }

            // The !! operators throw if the payload lacks "title", "message" or "package_name", so
            // all three keys are required on this path.
            sendNotification(title!!, body!!, packageName!!)
        } else if (remoteMessage.data.containsKey("message")) {
            log("Message Received")
            val from = remoteMessage.data["username"]

            // Notify when a chat is open with someone other than the sender, or (next branch) when
            // no chat is open and the chat list is not active. A message from the open chat's
            // partner, or one arriving while only the chat list is active, posts nothing.
            if (ChatActivity.chatIsOpened && from != ChatActivity.staticOtherName) {
                val message = remoteMessage.data["message"]
                // The sender is kept in the companion field; a missing username stores an empty
                // string.
                staticUsername = from ?: ""
                val displayname = remoteMessage.data["displayname"]
                val profileUrl = remoteMessage.data["imgurl"]
                remoteMessage.data["message"]?.let { log(it) }

                // A missing or empty imgurl skips the download, and getMessageNotification then
                // falls back to the launcher icon.
                if (profileUrl != null && profileUrl != "") {
                    log("profile url not null")
                    // A failed download leaves largeIconBitmap as it was; the notification is still
                    // posted.
                    getBitmapFromUrl(profileUrl)?.let { largeIconBitmap = it }
                }

                // Appends the sender to the stored notification list before anything is posted.
                addToString(from)

                // The notification is built and posted on the main thread, only after the download
                // above has finished.
                Handler(Looper.getMainLooper()).post {
                    val notificationManagerCompat = NotificationManagerCompat.from(this)
                    // With one fixed id, each chat notification replaces the previous one instead
                    // of stacking.
                    notificationManagerCompat.notify(
                        NotificationId.MESSAGE.ordinal,
                        getMessageNotification(from, displayname, profileUrl, message)
                    )
                }

            } else if (!ChatActivity.chatIsOpened && !ChatsFragment.chatListFragmentActive) {
                // Same steps as the branch above, for when no conversation screen is open.
                val message = remoteMessage.data["message"]
                staticUsername = from ?: ""
                val displayname = remoteMessage.data["displayname"]
                val profileUrl = remoteMessage.data["imgurl"]
                remoteMessage.data["message"]?.let { log(it) }

                if (profileUrl != null && profileUrl != "") {
                    log("profile url not null")
                    getBitmapFromUrl(profileUrl)?.let { largeIconBitmap = it }
                }

                addToString(from)

                Handler(Looper.getMainLooper()).post {
                    val notificationManagerCompat = NotificationManagerCompat.from(this)
                    notificationManagerCompat.notify(
                        NotificationId.MESSAGE.ordinal,
                        getMessageNotification(from, displayname, profileUrl, message)
                    )
                }
            }
        }
    }

    companion object {
        /**
         * User name of the sender of the last chat message that passed the display checks; empty
         * if that message had no username.
         */
        var staticUsername = ""
    }

    private fun getMessageNotification(
        from: String?,
        displayName: String?,
        imageUrl: String?,
        message: String?
    ): Notification {
        // Launcher icon bitmap, used as the large icon when no sender picture applies.
        val largeIcon = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.ic_launcher,
            null
        ) as BitmapDrawable
        val launcherBitmap: Bitmap = largeIcon.bitmap
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("username", from)
        intent.putExtra("displayname", displayName)

        // A missing image URL is passed on as an empty string.
        intent.putExtra("imgurl", imageUrl ?: "")

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent, so the intent carries the latest sender.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Android 8.0 and later need a channel; creating one that already exists changes nothing,
        // so this can run on every message.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("myChannelId", "My Channel", importance)
            notificationChannel.description = "Reminders"
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)

            val notification = NotificationCompat.Builder(this, "myChannelId")
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(displayName)
                .setAutoCancel(true).setContentIntent(pendingIntent).setContentText(message)

            // Fall back to the launcher icon when the sender has no profile picture loaded
            if (!imageUrl.isNullOrEmpty() && this::largeIconBitmap.isInitialized) {
                notification.setLargeIcon(this.largeIconBitmap)
            } else {
                notification.setLargeIcon(launcherBitmap)
            }

            return notification.build()
        } else {
            // Older versions take no channel and set the priority on the notification itself.
            val notification = NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(displayName)
                .setAutoCancel(true).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(message)

            // Only a sender with a profile picture gets the downloaded bitmap.
            if (!imageUrl.isNullOrEmpty() && this::largeIconBitmap.isInitialized) {
                notification.setLargeIcon(this.largeIconBitmap)
            } else
                notification.setLargeIcon(launcherBitmap)

            return notification.build()
        }
    }

    /**
     * Appends a sender to a preference string, joined with "//://". With "" stored, adding "ann"
     * gives "ann", and then adding "bob" gives "ann//://bob". A null name changes nothing, and a
     * repeated name is appended again.
     */
    private fun addToString(string: String?) {
        // The Runnable runs at once on the calling thread; nothing is scheduled.
        with(Runnable {
            log("addToString")
            log("string to add is $string")
            val prefString = PreferenceUtils.getNotificationMessagesString()
            log("pref string is $prefString")
            if (prefString == "" && string != null) {
                PreferenceUtils.setNotificationMessagesString(string)
            } else if (string != null && prefString != "") {
                PreferenceUtils.setNotificationMessagesString("$prefString//://$string")
            }
        }) {
            this.run()
        }
    }

    /**
     * The database references are built before the check, but nothing is written unless a token
     * arrived and a user name is stored.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        log("onNewToken()")
        PreferenceUtils.init(this)
        val rootdb = FirebaseDatabase.getInstance()
        // The path assumes a stored user name.
        val dbRef = rootdb.getReference("root/users/${PreferenceUtils.getGender().toLowerCase()}/${PreferenceUtils.getUserName()}")
        val dbToken = rootdb.getReference("root/tokens/${PreferenceUtils.getUserName()}")

        if (token != null && PreferenceUtils.getUserName() != "") {
            // The token goes both into the user's record and into a tokens node keyed by user
            // name.
            dbRef.child("token").setValue(token)
            dbToken.setValue(token)
            PreferenceUtils.setUserToken(token)
        }
    }

    /**
     * Every message is logged at error level under one tag.
     */
    private fun log(string: String) {
        Log.e("MessagingService", string)
    }

    /**
     * Posts the promotional notification; a tap opens MainActivity with SERVER_NOTIFICATION set
     * and the package name attached.
     */
    private fun sendNotification(title: String, messageBody: String, packName: String) {
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "default"
            val channelDescription = "YOUR_NOTIFICATION_CHANNEL_DISCRIPTION"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, "YOUR_CHANNEL_NAME", importance)
            notificationChannel.description = channelDescription
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The builder names the "default" channel on every version; versions before Android 8.0
        // ignore the channel id.
        val notification = NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(messageBody)
                .setAutoCancel(true).setSound(defaultSound).setAutoCancel(true)
        // Each picture is shown only when it could be fetched.
        if (this::largeIconBitmap.isInitialized) notification.setLargeIcon(largeIconBitmap)
        if (this::promotionalBitmap.isInitialized) notification.setStyle(NotificationCompat.BigPictureStyle().bigPicture(promotionalBitmap))

        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.putExtra("SERVER_NOTIFICATION", true)
        resultIntent.putExtra("packagename", packName)

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        val resultPendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */, resultIntent,
                PendingIntent.FLAG_ONE_SHOT
        )

        notification.setContentIntent(resultPendingIntent)

        // Id 0 is fixed, so a new promotional notification replaces the previous one.
        notificationManager.notify(0, notification.build())
    }

    /**
     * Any failure to connect or read returns null; the stream is closed and the connection
     * released after the read.
     */
    private fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // decodeStream returns null for data it cannot decode, so a response that is not an
            // image also yields null.
            input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
