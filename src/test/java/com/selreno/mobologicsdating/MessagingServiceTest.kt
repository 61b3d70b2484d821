/*
 * Feeds data-only RemoteMessages straight into MessagingService.onMessageReceived and onNewToken.
 * It then inspects what the notification manager, the preferences and the test database hold. Chat
 * messages carry message, username, displayname and imgurl; promotions carry package_name, title,
 * message and optional picture addresses. Whether a chat notification appears depends on the
 * static flags ChatActivity.chatIsOpened, ChatActivity.staticOtherName and
 * ChatsFragment.chatListFragmentActive, which the first test sets one after another.
 */
package com.selreno.mobologicsdating

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import com.google.firebase.messaging.RemoteMessage
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.fragments.ChatsFragment
import com.selreno.mobologicsdating.services.MessagingService
import com.selreno.mobologicsdating.utils.PreferenceUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

class MessagingServiceTest : AppTest() {
    /**
     * A getter, so every use builds and creates a fresh service.
     */
    private val service get() = Robolectric.buildService(MessagingService::class.java).create().get()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun chatMessage(from: String, imgurl: String = "") =
        RemoteMessage(mapOf("message" to "hi from $from", "username" to from, "displayname" to "$from name", "imgurl" to imgurl))

    /**
     * Reads the notification with id 0 and then cancels all of them, so each later call sees only
     * what was posted since. Null means nothing was posted.
     */
    private fun shown(): Notification? = notifications.getNotification(0).also { app.getSystemService(NotificationManager::class.java).cancelAll() }

    @Test
    fun aChatMessageIsNotifiedUnlessItsChatIsOpenOrTheChatListShows() {
        // a picture that can't be fetched leaves the launcher icon
        service.onMessageReceived(chatMessage("liv", "http://127.0.0.1:1/liv.png"))
        idle()
        val notification = shown()!!
        assertEquals("liv name", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi from liv", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("liv", MessagingService.staticUsername)

        ChatActivity.chatIsOpened = true
        ChatActivity.staticOtherName = "liv"
        // The open chat is with liv, so her message is not notified.
        service.onMessageReceived(chatMessage("liv"))
        idle()
        assertNull(shown())
        // A sender other than the one in the open chat is still notified.
        service.onMessageReceived(chatMessage("bob"))
        idle()
        assertEquals("bob name", shown()!!.extras.getString(Notification.EXTRA_TITLE))
        // liv appears once even though two of her messages arrived, because the one for her open
        // chat was not recorded.
        assertEquals("liv//://bob", PreferenceUtils.getNotificationMessagesString())

        ChatActivity.chatIsOpened = false
        // With no chat open but the chat list showing, a chat message is not notified.
        ChatsFragment.chatListFragmentActive = true
        service.onMessageReceived(chatMessage("ann"))
        idle()
        assertNull(shown())
    }

    @Test
    fun aPromotionShowsItsPicturesFromTheirAddresses() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port. Every path is answered with the same 8 by 8
        // PNG.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            service.onMessageReceived(RemoteMessage(mapOf("package_name" to "com.example.other", "title" to "New app",
                "message" to "Try it", "promotional_image" to "$base/promo.png", "largeIconURI" to "$base/icon.png")))
        } finally {
            // stop(0) closes the server without waiting for exchanges still in progress.
            server.stop(0)
        }
        assertEquals("New app", shown()!!.extras.getString(Notification.EXTRA_TITLE))

        // A promotion with no picture addresses is still posted.
        service.onMessageReceived(RemoteMessage(mapOf("package_name" to "com.example.other", "title" to "Plain", "message" to "No pictures")))
        assertEquals("Plain", shown()!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aNewTokenIsStoredForTheSignedInUser() {
        signIn(profile("kim", "Male"))
        // The token ends up in preferences and in two places in the database: root/tokens under
        // the username, and the user record under its gender node.
        service.onNewToken("new-token")
        idle()
        assertEquals("new-token", PreferenceUtils.getUserToken())
        assertEquals("new-token", snapshotValue("root/tokens/kim"))
        assertEquals("new-token", snapshotValue("root/users/male/kim/token"))
    }
}
