/*
 * Shows a chat as a RecyclerView of incoming, outgoing and date rows, picking each row's layout by
 * matching the MessageModel type field against ViewType ordinals. A long press on a message row
 * starts a support action mode through actionModeCallbacks. While multiSelect is true, taps toggle
 * row positions in selectedItems and paint the bubble grey. Delete removes the selected messages
 * from chatReference under otherName, then from listOfMessages from the highest position down,
 * then updateChatList refreshes or drops the chat-list entry for staticOtherName.
 * actionBarListener must be set before any long press, because both mode start and mode end call
 * it.
 */
package com.selreno.mobologicsdating.chatmodule

import android.content.Context
import android.graphics.Color
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DatabaseReference
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.chatmodule.ChatActivity.Companion.staticOtherName
import com.selreno.mobologicsdating.models.ChatListItem
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.MessageModel
import com.selreno.mobologicsdating.utils.Connection

/**
 * listOfMessages is shared and changed in place by addMessage and by deletion. Deletion writes
 * under otherName, while updateChatList writes under staticOtherName.
 */
class ChatAdapter(
        val context: Context,
        val listOfMessages: MutableList<MessageModel>,
        val chatListReference: DatabaseReference,
        val chatReference: DatabaseReference,
        val otherName: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigned only in onCreateActionMode, so it must not be read before the first action mode has
     * started.
     */
    private lateinit var actionMode: ActionMode
    /**
     * True from onCreateActionMode until onDestroyActionMode; selectItem and the tap listeners do
     * nothing while it is false.
     */
    internal var multiSelect = false
    /**
     * The owner must assign this before the first long press; it is lateinit and both mode
     * callbacks call it.
     */
    lateinit var actionBarListener: ActionBarListener
    /**
     * Holds adapter positions, which are indexes into listOfMessages, not message keys, so the
     * entries are only valid until that list changes.
     */
    internal val selectedItems = ArrayList<Int>()


    val actionModeCallbacks = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            multiSelect = true
            // No item is selected yet when this runs, so the title starts as "0 selected"; the
            // long-press handler updates it right after selectItem.
            actionMode.title = "${selectedItems.size} selected"
            mode.menuInflater.inflate(R.menu.actions_chat, menu)
            actionBarListener.isActive()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework that the menu was not changed.
            return false // Return false if nothing is done
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Only the delete entry is handled; any other menu item falls through and returns
            // false.
            when (item.itemId) {
                R.id.chat_menu_delete -> {
                    // The action mode stays open while the dialog is shown; both buttons end it
                    // with mode.finish().
                    MaterialDialog.Builder(context)
                            .title("Delete Messages?")
                            .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                            .positiveText("Delete")
                            .negativeText("Cancel")
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // With no connection nothing is removed, remotely or locally,
                                    // and the mode still ends.
                                    if (Connection.isConnected(context)) {
                                        // Remote removal must run first, while the positions still
                                        // point into the unchanged list and listOfMessages[i].key
                                        // reads the intended message.
                                        for (i in selectedItems) {
                                            chatReference.child(otherName).child(listOfMessages[i].key).removeValue()
                                        }
                                        // Remove from the highest position down so earlier removals don't shift later ones
                                        selectedItems.sort()
                                        selectedItems.reverse()
                                        log(selectedItems.toString())
                                        for (item in selectedItems) {
                                            log("item is " + item)
                                            listOfMessages.removeAt(item)
                                        }
                                        // Runs after the local removals, so the chat-list summary
                                        // reflects the last message that remains, or deletes the
                                        // entry if none remain.
                                        updateChatList()
                                        // finish() leads to onDestroyActionMode, whose
                                        // notifyDataSetChanged is the only refresh that shows the
                                        // removed rows.
                                        mode.finish()
                                    } else {
                                        toast("Check your connection.")
                                        mode.finish()
                                    }
                                }
                            })
                            .onNegative(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    dialog.dismiss()
                                    mode.finish()
                                }
                            })
                            .show()
                    return true
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Tells the listener the mode is over, then resets the selection state.
            actionBarListener.isDeactive()
            multiSelect = false
            selectedItems.clear()
            // A full rebind clears every grey background and, after a delete, shows the shortened
            // list.
            notifyDataSetChanged()
        }
    }

    internal fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The Runnable is built and run at once on the calling thread; nothing is posted or deferred.
     */
    internal fun updateChatList() {
        object : Runnable {
            override fun run() {

                log("updatechatlist runable")

                if (listOfMessages.size > 0) {

                    log("listOfMessages.size > 0")

                    // The last row is used whatever its type. If its message is null, nothing is
                    // written, but the loop still stops at the matching entry.
                    val lastMessage = listOfMessages[listOfMessages.size - 1]

                    for (chatListItemWrapper in Data.chatList) {

                        if (chatListItemWrapper.chatListItem.username == staticOtherName) {

                            log("found message username")

                            val prevChatSender = chatListItemWrapper.chatListItem

                            val message = lastMessage.message

                            if (message != null) {
                                chatListItemWrapper.chatListItem.lastmessage = message.message
                                // lastsent joins time and date with a comma, e.g. time T and date
                                // D give "T, D".
                                chatListItemWrapper.chatListItem.lastsent = message.time + ", " + message.date
                                chatListReference.child(staticOtherName).setValue(
                                        ChatListItem(
                                                prevChatSender.displayname,
                                                prevChatSender.username,
                                                message.time + ", " + message.date,
                                                message.message,
                                                prevChatSender.imgurl))
                            }
                            // Only the first entry whose username matches is updated.
                            break
                        }
                    }
                } else {
                    // Every local entry for this user is dropped, and the remote node is removed
                    // as well.
                    Data.chatList.removeAll { it.chatListItem.username == staticOtherName }
                    chatListReference.child(staticOtherName).removeValue()
                }
            }
        }.run()
    }


    /**
     * Any viewType other than IN or OUT gets a date row, so vh is always assigned before the !!.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh: RecyclerView.ViewHolder? = null
        if (viewType == ViewType.IN.ordinal) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.incoming_message_layout, parent, false)
            vh = IncomingViewHolder(v)
        } else if (viewType == ViewType.OUT.ordinal) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.outgoing_message_layout, parent, false)
            vh = OutgoingViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.date_message_layout, parent, false)
            vh = DateViewHolder(v)
        }
        return vh!!
    }

    inner class IncomingViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * position is captured by the listeners at bind time, and the selection state is keyed on
         * it.
         */
        fun bindView(message: String, position: Int) {
            itemView.findViewById<TextView>(R.id.messagein).text = message
            // Holders are recycled, so both branches must set the background on each bind to clear
            // a grey left from another row.
            if (selectedItems.contains(position)) {
                itemView.findViewById<TextView>(R.id.messagein).setBackgroundColor(Color.LTGRAY)
            } else {
                itemView.findViewById<TextView>(R.id.messagein).setBackgroundResource(R.drawable.incoming_message_background)
            }
            itemView.setOnLongClickListener {
                // A running mode is kept, with its selection, for a further long press
                if (!multiSelect) (it.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                selectItem(position)
                actionMode.title = "${selectedItems.size} selected"
                true
            }
            // A plain tap does nothing unless an action mode is running.
            itemView.setOnClickListener {
                if (multiSelect) {
                    selectItem(position)
                    actionMode.title = "${selectedItems.size} selected"
                }
            }
        }

        /**
         * Toggles membership of item in selectedItems and repaints only this holder's bubble; does
         * nothing when multiSelect is false.
         */
        fun selectItem(item: Int) {
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    // With an Int argument on a MutableList<Int>, Kotlin removes the matching
                    // value; removal by index would be removeAt.
                    selectedItems.remove(item)
                    itemView.findViewById<TextView>(R.id.messagein).setBackgroundResource(R.drawable.incoming_message_background)
                } else {
                    selectedItems.add(item)
                    itemView.findViewById<TextView>(R.id.messagein).setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }

    /**
     * Each type must equal a ViewType ordinal; onCreateViewHolder and onBindViewHolder both branch
     * on it.
     */
    override fun getItemViewType(position: Int): Int {
        return listOfMessages[position].type
    }

    override fun getItemCount(): Int {
        return listOfMessages.size
    }

    /**
     * Message rows need a non-null message because of the !!, while date rows read only the date
     * field.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == ViewType.IN.ordinal) {
            (holder as IncomingViewHolder).bindView(listOfMessages[position].message!!.message, position)
        } else if (type == ViewType.OUT.ordinal) {
            (holder as OutgoingViewHolder).bindView(listOfMessages[position].message!!.message, position)
        } else if (type == ViewType.DATE.ordinal) {
            (holder as DateViewHolder).bindView(listOfMessages[position].date)
        }
    }

    /**
     * Appends at the end and signals a single insertion there; selectedItems is left unchanged,
     * since existing positions do not shift.
     */
    fun addMessage(message: MessageModel) {
        listOfMessages.add(message)
        notifyItemInserted(listOfMessages.size - 1)
    }

    /**
     * isActive is called when an action mode is created and isDeactive when it is destroyed.
     */
    interface ActionBarListener {
        fun isActive()
        fun isDeactive()
    }

    /**
     * Same behavior as IncomingViewHolder, but using the messageout view and the outgoing
     * background.
     */
    inner class OutgoingViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bindView(string: String, position: Int) {
            itemView.findViewById<TextView>(R.id.messageout).text = string
            if (selectedItems.contains(position)) {
                itemView.findViewById<TextView>(R.id.messageout).setBackgroundColor(Color.LTGRAY)
            } else {
                itemView.findViewById<TextView>(R.id.messageout).setBackgroundResource(R.drawable.outgoing_message_background)
            }
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    // A running mode is kept, with its selection, for a further long press
                    if (!multiSelect) (view!!.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    selectItem(position)
                    actionMode.title = "${selectedItems.size} selected"
                    log("outgoing setOnLongClickListener")
                    return true
                }
            })
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    log("outgoing on click lister")
                    if (multiSelect) {
                        selectItem(position)
                        actionMode.title = "${selectedItems.size} selected"
                    }
                }
            })
        }

        /**
         * Toggle logic matches the incoming holder: it adds or removes item and repaints grey or
         * restores the outgoing background.
         */
        internal fun selectItem(item: Int) {
            log("selectItem outgoing")
            log("item is " + item)
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    itemView.findViewById<TextView>(R.id.messageout).setBackgroundResource(R.drawable.outgoing_message_background)
                } else {
                    selectedItems.add(item)
                    itemView.findViewById<TextView>(R.id.messageout).setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }


    /**
     * Date rows set no listeners, so they can never be selected or deleted.
     */
    inner class DateViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bindView(string: String) {
            itemView.findViewById<TextView>(R.id.dateText).text = string
        }
    }

    /**
     * Every message is logged at error level under the tag "ChatListAdapter".
     */
    internal fun log(message: String) {
        Log.e("ChatListAdapter", message)
    }

}
