/*
 * Shows a one-to-one chat between the signed-in user and another user, backed by Firebase Realtime
 * Database. Stored history is loaded once by a self-removing value listener, and later arrivals
 * come through a child listener. Both paths share dateArray, so each calendar date gets exactly
 * one header row in the list the adapter displays. Sending a message writes an outgoing copy under
 * the sender's node, an incoming copy under the partner's node, and a summary entry in both users'
 * chat lists. Companion fields record whether a chat is showing and with whom; onResume sets them
 * and onStop clears them.
 */
package com.selreno.mobologicsdating.chatmodule

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.enums.NotificationId
import com.selreno.mobologicsdating.models.ChatListItem
import com.selreno.mobologicsdating.models.ChatListItemWrapper
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.MessageModel
import com.selreno.mobologicsdating.services.MessagingService
import com.selreno.mobologicsdating.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_chat.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatActivity : AppCompatActivity() {
    internal lateinit var otherName: String
    internal lateinit var otherUrl: String
    internal lateinit var displayName: String
    private lateinit var myName: String
    private lateinit var chatReference: DatabaseReference
    private lateinit var otherReference: DatabaseReference // for adding my messages
    internal lateinit var otherChatListReference: DatabaseReference
    private lateinit var valueEventListener: ValueEventListener
    private lateinit var childEventListener: ChildEventListener
    private lateinit var adapter: ChatAdapter
    /**
     * Raw history from the one-time load, in database order, without date headers.
     */
    private val listMessages: MutableList<MessageModel> = mutableListOf()
    /**
     * The list the adapter renders: messages with a DATE header row placed before the first
     * message of each date.
     */
    private val wrapperMessages: MutableList<MessageModel> = mutableListOf()
    /**
     * Dates that already have a header row; buildWrapperArray and onChildAdded both consult it, so
     * a date is never given two headers.
     */
    val dateArray: MutableList<String> = mutableListOf()
    internal lateinit var myChatListReference: DatabaseReference
    /**
     * Stays true until the one-time value listener has answered. Firebase raises value events
     * after the child events for the same data, so onChildAdded skips the stored messages and only
     * live additions are appended.
     */
    private var isLoadingFirstTime = true

    /**
     * Process-wide flags, not tied to one instance; the last ChatActivity to run init, onResume or
     * onStop decides their values.
     */
    companion object {
        var chatIsOpened = false
        var staticOtherName: String = ""
    }


    /**
     * The order matters: init sets otherName before cancelMessageNotification compares it, and
     * setMessagesDeleteListener needs the adapter that initFirebase creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        init()
        cancelMessageNotification()
        initView()
        initFirebase()
        setMessagesDeleteListener()
    }

    /**
     * Throws NullPointerException if the intent lacks extras or any of the username, displayname
     * or imgurl keys. PreferenceUtils.init runs before the first preference read.
     */
    private fun init() {
        chatIsOpened = true
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        otherName = intent.extras!!.getString("username")!!
        staticOtherName = otherName
        displayName = intent.extras!!.getString("displayname")!!
        otherUrl = intent.extras!!.getString("imgurl")!!
        supportActionBar?.title = displayName
        removeFromPreferences()
        updateCurrentAsRead()
    }

    /**
     * Cancels the single message notification, whose id is NotificationId.MESSAGE's ordinal, only
     * when MessagingService.staticUsername matches this chat's partner.
     */
    private fun cancelMessageNotification() {
        if (MessagingService.staticUsername == otherName) {
            val manager = (this@ChatActivity.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
            manager.cancel(NotificationId.MESSAGE.ordinal)
        }
    }

    /**
     * The paths chats/<me>/<other> and chats/<other>/<me> hold each side's own copy of the
     * conversation, and chatlist/<user> holds each user's conversation summaries. The listeners
     * are attached before the adapter exists, but their callbacks are delivered later on the main
     * thread.
     */
    private fun initFirebase() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        chatReference = firebaseDatabase.getReference("root/chats/$myName")
        otherReference = firebaseDatabase.getReference("root/chats/$otherName")
        myChatListReference = firebaseDatabase.getReference("root/chatlist/$myName")
        otherChatListReference = firebaseDatabase.getReference("root/chatlist/$otherName")
        addFirebaseListener()
        adapter = ChatAdapter(this, wrapperMessages, myChatListReference, chatReference, otherName)
        recyclerView.adapter = adapter
    }

    /**
     * Removes this partner from the stored "//://"-joined list of names with pending
     * notifications. For example, "alice//://bob//://carol" with otherName "bob" becomes
     * "alice//://carol". Runnable.run is called directly, so this work runs on the calling thread.
     */
    private fun removeFromPreferences() {

        val runnable = object : Runnable {
            override fun run() {
                log("remove from prefs")
                val messages =
                    PreferenceUtils.getNotificationMessagesString()
                val temp = messages.trim().split("//://")

                var newString = ""
                for (item in temp) {
                    if (item != otherName) {
                        // The first kept name goes in without a separator, and every later one is
                        // prefixed with "//://".
                        if (newString == "") {
                            newString += item
                        } else {
                            newString = newString + "//://" + item
                        }
                    }
                }

                log("new string : $newString")

                PreferenceUtils.setNotificationMessagesString(
                    newString
                )
                log(
                    "notification string " + PreferenceUtils.getNotificationMessagesString()
                )
            }
        }


        runnable.run()
    }

    /**
     * Sets the unread count of the first Data.chatList entry for this partner to zero. The return
     * leaves run, so entries after the first match are not visited. Like the method above, it runs
     * synchronously on the caller's thread.
     */
    private fun updateCurrentAsRead() {

        val runnable = object : Runnable {
            override fun run() {
                Data.chatList.forEach { item ->
                    if (item.chatListItem.username == otherName) {
                        log("EXISTS")
                        item.unreadCount = 0
                        return
                    }
                }
            }
        }

        runnable.run()
    }

    private fun initView() {

        val manager = LinearLayoutManager(this)
        // Stacking from the end keeps a short conversation against the bottom, near the input box.
        manager.stackFromEnd = true
        manager.reverseLayout = false
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(VerticalSpaceItemDecoration(24))

        // Sending a message writes to four places: my chat node, the partner's chat node, and both
        // chat lists. Blank or whitespace-only input is ignored.
        sendIcon.setOnClickListener {
            val text = chatBox.text.toString().trim()

            if (text.isNotEmpty()) {

                log("text length = " + text.length)
                sendMessage(text)
                addToOther(text)
                addToChatList(text)
                chatBox.text.clear()
                // Scrolls to the adapter's last row as counted at this moment.
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }
        }
    }

    /**
     * Detaches both listeners from my copy of the conversation, so no messages are appended while
     * the screen is stopped.
     */
    private fun removeListener() {

        chatReference.child(otherName).removeEventListener(childEventListener)
        chatReference.child(otherName).removeEventListener(valueEventListener)
    }

    /**
     * While the adapter reports its action-bar mode as active, the input box and the send button
     * are disabled; they are enabled again when that mode ends.
     */
    private fun setMessagesDeleteListener() {

        adapter.actionBarListener = (object : ChatAdapter.ActionBarListener {
            override fun isActive() {
                chatBox.isEnabled = false
                sendIcon.isEnabled = false
            }

            override fun isDeactive() {
                chatBox.isEnabled = true
                sendIcon.isEnabled = true
            }
        })
    }

    private fun addFirebaseListener() {

        childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {


                // Live path. A message whose date is not yet in dateArray first gets a header row
                // (empty key, null message, DATE view type), then the message itself. Otherwise
                // only the message is added.
                if (!isLoadingFirstTime) {
                    val messageItem = dataSnapshot.getValue(Message::class.java)
                    if (messageItem != null) {

                        if (!dateArray.contains(messageItem.date)) {
                            dateArray.add(messageItem.date)
                            adapter.addMessage(
                                MessageModel(
                                    "",
                                    null,
                                    ViewType.DATE.ordinal,
                                    messageItem.date
                                )
                            )
                            adapter.addMessage(
                                MessageModel(
                                    dataSnapshot.key!!,
                                    messageItem,
                                    messageItem.type,
                                    messageItem.date
                                )
                            )
                        } else {
                            adapter.addMessage(
                                MessageModel(
                                    dataSnapshot.key!!,
                                    messageItem,
                                    messageItem.type,
                                    messageItem.date
                                )
                            )
                        }
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

        // Removes itself on its first callback, success or cancellation, so it acts as a one-shot
        // read of the stored history. Clearing isLoadingFirstTime here opens the live path in
        // onChildAdded.
        valueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                isLoadingFirstTime = false
                chatReference.child(otherName).removeEventListener(valueEventListener)

                // An empty conversation builds nothing, and the list stays empty until live
                // messages arrive.
                if (dataSnapshot.hasChildren()) {
                    for (snapshot in dataSnapshot.children) {
                        // Snapshots that cannot be mapped to Message come back null and are
                        // skipped.
                        val messageItem = snapshot.getValue(Message::class.java)
                        messageItem?.apply {
                            listMessages.add(
                                MessageModel(
                                    snapshot.key!!,
                                    this,
                                    this.type,
                                    this.date
                                )
                            )
                        }
                    }
                    buildWrapperArray()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                isLoadingFirstTime = false
                chatReference.child(otherName).removeEventListener(valueEventListener)
            }
        }

        chatReference.child(otherName).addChildEventListener(childEventListener)
        chatReference.child(otherName).addValueEventListener(valueEventListener)
    }

    /**
     * Interleaves date headers into the history. For example, messages m1 and m2 on date d1
     * followed by m3 on date d2 produce [H(d1), m1, m2, H(d2), m3]. Then the whole adapter is
     * refreshed.
     */
    private fun buildWrapperArray() {
        listMessages.forEach { item ->

            if (!dateArray.contains(item.date)) {
                dateArray.add(item.date)
                wrapperMessages.add(
                    MessageModel(
                        "",
                        null,
                        ViewType.DATE.ordinal,
                        item.date
                    )
                )
                wrapperMessages.add(item)
            } else {
                wrapperMessages.add(item)
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * push() gives the message a new unique, time-ordered key. My copy is stored with the OUT view
     * type, and nothing is written if the partner's name is blank.
     */
    private fun sendMessage(message: String) {
        if (otherName.trim().isNotEmpty())
            chatReference.child(otherName).push().setValue(
                Message(
                    message,
                    time,
                    date,
                    ViewType.OUT.ordinal
                )
            )
    }

    /**
     * Mirror of sendMessage. The partner's copy is stored under their node, keyed by my name, with
     * the IN view type, so it shows as incoming on their side.
     */
    private fun addToOther(message: String) {
        log("add to other ")
        log("otherRef : $otherReference")
        if (myName.trim().isNotEmpty())
            otherReference.child(myName).push().setValue(
                Message(
                    message,
                    time,
                    date,
                    ViewType.IN.ordinal
                )
            )
    }

    /**
     * Each entry is deleted first, and the new summary is written only after that delete succeeds.
     * When my own entry has been written, the in-memory Data.chatList is updated too: old wrappers
     * for this partner are removed on the current thread, and a fresh wrapper with unread count 0
     * is added later through runOnUiThread.
     */
    private fun addToChatList(message: String) {

        if (otherName.trim().isNotEmpty()) {

            myChatListReference.child(otherName).removeValue()
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(aVoid: Void?) {
                        log("add to chat list")
                        myChatListReference.child(otherName).setValue(
                            ChatListItem(
                                displayName,
                                otherName,
                                "$time, $date",
                                message,
                                otherUrl
                            )
                        )
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(aVoid: Void?) {
                                    val dataList = Data.chatList

                                    val runnable = object : Runnable {
                                        override fun run() {
                                            log("inside runnable")

                                            dataList.removeAll { it.chatListItem.username == otherName }
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    dataList.add(
                                                        ChatListItemWrapper(
                                                            0,
                                                            ChatListItem(
                                                                displayName,
                                                                otherName,
                                                                "$time, $date",
                                                                message,
                                                                otherUrl
                                                            )
                                                        )
                                                    )
                                                }
                                            })
                                        }
                                    }
                                    runnable.run()

                                }
                            })
                    }
                })
        }

        if (myName.trim().isNotEmpty()) {

            // The partner's summary of this chat carries my display name and profile image URL,
            // both read from preferences. Only the Firebase node is written here; no local list is
            // updated.
            otherChatListReference.child(myName).removeValue()
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(aVoid: Void?) {
                        log("add to chat list otherChatListReference")
                        otherChatListReference.child(myName).setValue(
                            ChatListItem(
                                PreferenceUtils.getDisplayName(),
                                myName,
                                "$time, $date",
                                message,
                                PreferenceUtils.getUserProfileUrl()
                            )
                        )
                    }
                })

        }
    }

    /**
     * Formats the current clock time in 12-hour form with an AM/PM marker, for example "03:07 PM",
     * using the default locale. Each read formats anew, so time and date are two separate clock
     * readings.
     */
    internal val time: String
        get() {
            val timeFormat = SimpleDateFormat(
                "hh:mm aa",
                Locale.getDefault()
            )
            return timeFormat.format(Date())
        }

    /**
     * Formats today's date as two-digit day, full month name and four-digit year in the default
     * locale. This string is also the key used to group messages under date headers.
     */
    internal val date: String
        get() {

            val dateFormat = SimpleDateFormat(
                "dd MMMM yyyy",
                Locale.getDefault()
            )
            return dateFormat.format(Date())
        }

    /**
     * Logs at error level under the tag "ChatActivity".
     */
    internal fun log(msg: String) {
        Log.e("ChatActivity", msg)
    }

    /**
     * Clears the open-chat flags and detaches the Firebase listeners.
     */
    override fun onStop() {
        super.onStop()
        chatIsOpened = false
        staticOtherName = ""
        removeListener()
    }

    /**
     * onStop detached the listeners, so the history is loaded and listened to anew.
     */
    override fun onRestart() {
        super.onRestart()
        listMessages.clear()
        wrapperMessages.clear()
        dateArray.clear()
        adapter.notifyDataSetChanged()
        isLoadingFirstTime = true
        addFirebaseListener()
    }

    /**
     * Marks this chat as the one showing again, using the otherName that init set.
     */
    override fun onResume() {
        super.onResume()
        chatIsOpened = true
        staticOtherName = otherName
    }
}
