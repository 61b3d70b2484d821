/*
 * Drives ChatActivity and the chats tab of MainActivity under Robolectric against the Realtime
 * Database, with kim signed in. The helpers open a chat screen for a user name, lay out a
 * RecyclerView so its row views exist, read the messages under a chat path as maps, and confirm
 * the delete dialog. The tests check where a sent message is written and how history is grouped
 * under date headers. They also check that opening a chat clears its notifications, and how the
 * tab counts, filters, opens and deletes chats.
 */
package com.selreno.mobologicsdating

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.chatmodule.Message
import com.selreno.mobologicsdating.chatmodule.ViewType
import com.selreno.mobologicsdating.models.ChatListItem
import com.selreno.mobologicsdating.models.ChatListItemWrapper
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ChatsTest : AppTest() {
    /**
     * kim is the user each test signs in.
     */
    private val kim = profile("kim", "Male", lat = "59.9", long = "10.7")

    /**
     * The extras name the other side of the chat: "liv" gives display name "liv name" and an empty
     * image url.
     */
    private fun chatWith(username: String): ActivityController<ChatActivity> {
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("username", username).putExtra("displayname", "$username name").putExtra("imgurl", "")
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the first database callbacks land.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        idle()
        return controller
    }

    private fun rows(list: RecyclerView): List<View> {
        // Laying the list out by hand at 480 by 2000 pixels makes it bind a view for each row that
        // fits; every list here is short enough to fit.
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each message sits under a push key, so the keys are dropped and one map per message is kept;
     * an empty path makes the cast fail, because snapshotValue then returns null.
     */
    private fun messages(path: String) = (snapshotValue(path) as Map<*, *>).values.map { it as Map<*, *> }

    private fun confirmDelete(activity: android.app.Activity) {
        // Pressing the delete item shows a confirmation, and the positive button of the newest
        // dialog confirms it.
        activity.findViewById<View>(R.id.chat_menu_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    @Test
    fun aSentMessageIsWrittenFourTimesAndAnswersArriveLive() {
        signIn(kim)
        val controller = chatWith("liv")
        val activity = controller.get()
        // The spaces around the text check that it is trimmed before saving: the stored message is
        // "hello".
        activity.findViewById<EditText>(R.id.chatBox).setText("  hello  ")
        activity.findViewById<View>(R.id.sendIcon).performClick()
        idle()

        // single() also checks that exactly one message was written to kim's copy.
        val mine = messages("root/chats/kim/liv").single()
        assertEquals("hello", mine["message"])
        // The type is stored as a ViewType ordinal, and the database returns whole numbers as
        // Long.
        assertEquals(ViewType.OUT.ordinal.toLong(), mine["type"])
        // liv's copy holds the same message marked as incoming.
        assertEquals(ViewType.IN.ordinal.toLong(), messages("root/chats/liv/kim").single()["type"])
        // Both sides' chat list summaries are written: kim's shows the last message, and liv's
        // shows kim's display name.
        assertEquals("hello", (snapshotValue("root/chatlist/kim/liv") as Map<*, *>)["lastmessage"])
        assertEquals("kim name", (snapshotValue("root/chatlist/liv/kim") as Map<*, *>)["displayname"])
        // The in-memory chat list gains liv at once, without waiting for a reload.
        assertEquals(listOf("liv"), Data.chatList.map { it.chatListItem.username })
        assertEquals("", activity.findViewById<EditText>(R.id.chatBox).text.toString())

        // An answer is pushed straight into kim's copy, as liv sending would do; reusing the
        // stored date keeps it under the same header.
        database.getReference("root/chats/kim/liv").push().setValue(Message("hi kim", "10:01 AM", mine["date"] as String, ViewType.IN.ordinal))
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Three rows: one date header, the sent message, then the answer.
        assertEquals(listOf(ViewType.DATE, ViewType.OUT, ViewType.IN).map { it.ordinal }, (0 until 3).map { list.adapter!!.getItemViewType(it) })
        assertEquals("hi kim", rows(list)[2].findViewById<TextView>(R.id.messagein).text.toString())

        // after the screen was left and shown again, answers still arrive, once each
        controller.pause().stop().restart().resume()
        idle()
        database.getReference("root/chats/kim/liv").push().setValue(Message("still there?", "10:02 AM", mine["date"] as String, ViewType.IN.ordinal))
        idle()
        // Exactly four rows shows that the listener attached again on return did not deliver the
        // new message a second time.
        assertEquals(listOf(ViewType.DATE, ViewType.OUT, ViewType.IN, ViewType.IN).map { it.ordinal }, (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) })
        assertEquals("still there?", rows(list)[3].findViewById<TextView>(R.id.messagein).text.toString())
    }

    @Test
    fun historyGetsOneHeaderADateOpeningClearsTheNotificationsAndDeletingUpdatesTheSummary() {
        signIn(kim)
        // Three messages over two days, with a summary whose last message is "three".
        val chat = database.getReference("root/chats/kim/liv")
        chat.push().setValue(Message("one", "09:00 AM", "01 May 2026", ViewType.IN.ordinal))
        chat.push().setValue(Message("two", "09:05 AM", "02 May 2026", ViewType.OUT.ordinal))
        chat.push().setValue(Message("three", "10:00 AM", "02 May 2026", ViewType.IN.ordinal))
        database.getReference("root/chatlist/kim/liv").setValue(ChatListItem("liv name", "liv", "08:00 AM, 02 May 2026", "three", ""))
        idle()
        // The chat is also put in the in-memory list, so opening it must bring its unreadCount to
        // 0.
        Data.chatList.add(ChatListItemWrapper(2, ChatListItem("liv name", "liv", "08:00 AM, 02 May 2026", "three", "")))
        // Notifications are user names joined by //://, and liv appears twice among ann and bob.
        PreferenceUtils.setNotificationMessagesString("ann//://liv//://bob//://liv")

        val activity = chatWith("liv").get()
        // Both liv entries are removed and the others keep their order:
        // ann//://liv//://bob//://liv becomes ann//://bob.
        assertEquals("ann//://bob", PreferenceUtils.getNotificationMessagesString())
        assertEquals(0, Data.chatList.single().unreadCount)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val shown = rows(list)
        // The days differ between "one" and "two", so a header comes before each day's first
        // message: five rows for three messages.
        assertEquals(listOf("01 May 2026", "one", "02 May 2026", "two", "three"),
            shown.map { it.findViewById<TextView>(R.id.dateText) ?: it.findViewById(R.id.messagein) ?: it.findViewById<TextView>(R.id.messageout) }.map { it.text.toString() })

        // Long-pressing "three" selects it, and sending stays disabled while a message is
        // selected.
        shown[4].performLongClick()
        assertTrue(!activity.findViewById<View>(R.id.sendIcon).isEnabled)
        confirmDelete(activity)
        // Deleting "three" leaves "one" and "two" stored.
        assertEquals(listOf("one", "two"), messages("root/chats/kim/liv").map { it["message"] })
        val summary = snapshotValue("root/chatlist/kim/liv") as Map<*, *>
        // The summary falls back to the newest remaining message, "two", with its time and date
        // joined as "time, date".
        assertEquals("two", summary["lastmessage"])
        assertEquals("09:05 AM, 02 May 2026", summary["lastsent"])
        // Sending is enabled again once the deletion is done.
        assertTrue(activity.findViewById<View>(R.id.sendIcon).isEnabled)
    }

    @Test
    fun theChatsTabListsChatsWithUnreadCountsSearchesOpensAndDeletes() {
        signIn(kim)
        // Each of the three chats gets a summary and one incoming message before the main screen
        // opens.
        listOf("ann", "bob", "joanna").forEach {
            database.getReference("root/chatlist/kim/$it").setValue(ChatListItem("$it name", it, "10:00 AM, 01 May 2026", "hi from $it", ""))
            database.getReference("root/chats/kim/$it").push().setValue(Message("hi from $it", "10:00 AM", "01 May 2026", ViewType.IN.ordinal))
        }
        idle()
        // Only bob has a pending notification, so only his row should show a count.
        PreferenceUtils.setNotificationMessagesString("bob")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle()
        main.findViewById<View>(R.id.chatsLayout).performClick()
        idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        var shown = rows(list)
        // All three summaries load, in this row order.
        assertEquals(listOf("ann name", "bob name", "joanna name"), shown.map { it.findViewById<TextView>(R.id.name).text.toString() })
        // A chat with no notification hides its counter instead of showing 0.
        assertEquals(View.GONE, shown[0].findViewById<View>(R.id.counterText).visibility)
        // bob's single notification entry shows as a count of 1.
        assertEquals("1", shown[1].findViewById<TextView>(R.id.counterText).text.toString())

        val search = shadowOf(main).optionsMenu.findItem(R.id.search).actionView as SearchView
        // "AN" matches ann and joanna but not bob, so matching ignores case and finds the text
        // anywhere in the name.
        search.setQuery("AN", false)
        assertEquals(listOf("ann name", "joanna name"), rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() })
        // Clearing the query brings all three rows back.
        search.setQuery("", false)

        shown = rows(list)
        shown[1].performClick()
        // Clicking a row starts a chat screen, with the chosen user passed as the username extra.
        assertEquals("bob", shadowOf(main).nextStartedActivity.getStringExtra("username"))

        shown[0].performLongClick()
        confirmDelete(main)
        // Deleting from the tab removes both kim's summary and kim's messages for ann.
        assertNull(snapshotValue("root/chatlist/kim/ann"))
        assertNull(snapshotValue("root/chats/kim/ann"))
        // ann's row is gone from the list right after the delete.
        assertEquals(listOf("bob name", "joanna name"), rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() })

        // a new chat shows at once, and the deleted one stays gone
        database.getReference("root/chatlist/kim/cid").setValue(ChatListItem("cid name", "cid", "10:05 AM, 01 May 2026", "hi from cid", ""))
        idle()
        // cid appears at the end while ann stays absent, so a later database event does not bring
        // back a deleted chat.
        assertEquals(listOf("bob name", "joanna name", "cid name"), rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() })

        // the chat list reloads on return to another tab without the chats screen
        main.findViewById<View>(R.id.profileLayout).performClick()
        idle()
        controller.pause().stop().restart().resume()
        idle()
        // A set is compared because the reload need not keep the earlier order; ann staying gone
        // shows the deletion reached the database, not only the screen.
        assertEquals(setOf("bob", "joanna", "cid"), Data.chatList.map { it.chatListItem.username }.toSet())
    }
}
