/*
 * Shows the user's chat list as RecyclerView rows, each with the last message, its time, an unread
 * counter and a profile image. A tap opens ChatActivity for that row and then shows an
 * interstitial ad. A long press starts a support ActionMode, and from then on taps toggle rows in
 * selectedItems. Deleting asks for confirmation, removes each chosen username's nodes from both
 * database references, then removes the rows from the adapter list and from Data.chatList. The
 * callback and the view holders share actionMode, multiSelect and selectedItems, so a mode must be
 * started before any row reads actionMode.
 */
package com.selreno.mobologicsdating.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.database.DatabaseReference
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.ChatListItemWrapper
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.utils.Connection
import com.selreno.mobologicsdating.utils.GlideApp

/**
 * chatsItemsList is changed in place by deletion, addItem and setUsers, so whoever passed it in
 * sees the same changes.
 */
class ChatListAdapter(val context: Context, val chatsReference : DatabaseReference, val chatListReference : DatabaseReference, val chatsItemsList : MutableList<ChatListItemWrapper>): RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    /**
     * Lateinit: it is assigned only in onCreateActionMode, and the row listeners read it only
     * after starting a mode or while multiSelect is true.
     */
    private lateinit var actionMode: ActionMode
    private var multiSelect = false
    /**
     * Holds adapter positions, which are indexes into chatsItemsList, not usernames.
     */
    private val selectedItems = ArrayList<Int>()


    val actionModeCallbacks: ActionMode.Callback = object : ActionMode.Callback{

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Only the delete item is handled; returning false for any other item leaves it to
            // other handlers.
            if (item.itemId == R.id.chat_menu_delete) {
                MaterialDialog.Builder(context)
                        .title("Delete Messages?")
                        .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                        .positiveText("Delete")
                        .negativeText("Cancel")
                        .onPositive(MaterialDialog.SingleButtonCallback {
                            dialog, which ->

                            if(Connection.isConnected(context)) {
                                // Database nodes are removed first, while each selected position
                                // still points at its original entry in chatsItemsList.
                                for (index in selectedItems) {
                                    chatListReference.child(chatsItemsList[index].chatListItem.username).removeValue()
                                    removeChats(chatsItemsList[index].chatListItem.username)
                                }

                                // Remove from the highest index down so earlier removals don't shift later ones
                                selectedItems.sort()
                                selectedItems.reverse()
                                log(selectedItems.toString())
                                // For example, with positions [3, 1] in a five-item list, removing
                                // 3 and then 1 drops the intended rows, whereas removing 1 first
                                // would move the old row 3 to index 2.
                                for (it in selectedItems) {
                                    log("item is $it")
                                    // The shared list drops it too, so no later copy brings it back
                                    Data.chatList.remove(chatsItemsList.removeAt(it))
                                }
                                // Finishing runs onDestroyActionMode, whose notifyDataSetChanged
                                // is the only refresh after the removals.
                                mode.finish()
                            } else {
                                // When offline nothing is deleted, and finishing the mode drops
                                // the selection.
                                toast("Check your connection.")
                                mode.finish()
                            }
                        }).onNegative(MaterialDialog.SingleButtonCallback { materialDialog, dialogAction ->  materialDialog.dismiss(); mode.finish() }).show()
                // Returns at once; the deletion itself happens later, in the dialog's positive
                // callback.
                return true
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            multiSelect = true
            // The selection was cleared when the last mode ended, so this reads "0 selected" until
            // the long-press listener toggles its row.
            actionMode . title = "${selectedItems.size} selected"
            mode.menuInflater.inflate(R.menu.actions_chat, menu)
            return true
        }

        // Clearing the selection and rebinding every row resets all grey highlights.
        override fun onDestroyActionMode(mode: ActionMode) {
            multiSelect = false
            selectedItems.clear()
            notifyDataSetChanged()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // False tells the framework the menu was not changed.
            return false
        }


    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.name)
        val timeTextView: TextView = itemView.findViewById(R.id.lastMessageTime)
        val lastMessage: TextView = itemView.findViewById(R.id.lastMessage)
        val profileImage: ImageView = itemView.findViewById(R.id.profileImage)
        val countBg: View = itemView.findViewById(R.id.counterBg)
        val countText: TextView = itemView.findViewById(R.id.counterText)

        /**
         * value is the position this row was bound at, and both listeners keep it until the row is
         * bound again.
         */
        fun bindView(value: Int) {
            if(selectedItems.contains(value)){
                itemView.setBackgroundColor(Color.LTGRAY)
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // A running mode is kept, with its selection, for a further long press
                    if (!multiSelect) (view.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    // selectItem toggles, so a long press on a row that is already selected
                    // deselects it.
                    selectItem(value)
                    actionMode.title = "${selectedItems.size} selected"
                    return true
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // While a mode is active, a tap only changes the selection and never opens a
                    // chat.
                    if(multiSelect) {
                        selectItem(value)
                        actionMode.title = "${selectedItems.size} selected"
                    } else {
                        val intent = Intent(context, ChatActivity::class.java)
                        val item = chatsItemsList[value]
                        intent.putExtra("username", item.chatListItem.username)
                        intent.putExtra("displayname", item.chatListItem.displayname)
                        intent.putExtra("imgurl", item.chatListItem.imgurl)
                        context.startActivity(intent)
                        // The ad is requested right after the chat screen is launched.
                        showInterstitial()
                    }
                }
            })
        }

        fun showInterstitial() {
            InterstitialAdSingleton.getInstance(context).showInterstitial()
        }

        /**
         * Does nothing unless a mode is active; it sets the background directly, so the row needs
         * no rebind.
         */
        fun selectItem(item : Int) {
            log("selectItem outgoing")
            log("item is $item")
            if(multiSelect) {
                if(selectedItems.contains(item)){
                    selectedItems.remove(item)
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    selectedItems.add(item)
                    itemView.setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }

    fun removeChats(otherName: String) {
        chatsReference.child(otherName).removeValue()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.chat_item_layout, parent, false)
        //Set the view to the ViewHolder
        return ViewHolder(view)
    }

    /**
     * Fills the text views from the wrapped item, binds the selection state, then loads the image.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = chatsItemsList[position]

        viewHolder.nameTextView.text = item.chatListItem.displayname
        viewHolder.timeTextView.text = item.chatListItem.lastsent
        viewHolder.lastMessage.text = item.chatListItem.lastmessage

        log("${item.unreadCount} texts unread")

        // A count of zero or less hides both the badge background and its text.
        if (item.unreadCount > 0) {
            log("unread count > 0")
            viewHolder.countBg.visibility = View.VISIBLE
            viewHolder.countText.visibility = View.VISIBLE
            viewHolder.countText.text = item.unreadCount.toString()
        } else {
            viewHolder.countBg.visibility = View.GONE
            viewHolder.countText.visibility = View.GONE
        }

        // Sets the highlight and listeners for this position.
        viewHolder.bindView(position)

        // Signature changes once a day so the cached profile image is refreshed daily
        GlideApp.with(context)
                .load(item.chatListItem.imgurl)
                .placeholder(R.drawable.default_profile_image)
                .signature(ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS))
                .into(viewHolder.profileImage)



    }

    override fun getItemCount(): Int {
        return chatsItemsList.size
    }

    /**
     * Appends without checking for an existing entry with the same username, then redraws every
     * row.
     */
    fun addItem(item: ChatListItemWrapper) {
        chatsItemsList.add(item)
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents in place, so the list object shared with the caller stays the same; on
     * an empty list clear is skipped, which gives the same result.
     */
    fun setUsers(newUsers: List<ChatListItemWrapper>) {
        if (!chatsItemsList.isEmpty()) {
            chatsItemsList.clear()
        }
        chatsItemsList.addAll(newUsers)
        notifyDataSetChanged()
    }

    fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun log(message: String) {
        // Writes at error level under the adapter's tag.
        Log.e("ChatListAdapter", message)
    }
}
