/*
 * Lists profile visits in a RecyclerView, showing at most ten rows. Tapping a row opens a chat
 * with the visitor, and a long press starts a multi-select mode for deleting visits. The selection
 * state lives in the adapter: actionModeCallbacks sets multiSelect, selectedItems and actionMode
 * when the support action mode starts, and resets them when it ends. A long press starts that mode
 * if none is running, and selectItem then toggles the row's position and background. While the
 * mode runs, plain taps toggle rows as well. Confirming delete removes each selected visit from
 * visitsReference by its username and from visitList, highest position first.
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

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.database.DatabaseReference
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.chatmodule.ChatActivity
import com.selreno.mobologicsdating.models.Visit
import com.selreno.mobologicsdating.utils.Connection
import com.selreno.mobologicsdating.utils.GlideApp

class VisitListAdapter(val context: Context, val visitsReference: DatabaseReference,val visitList: MutableList<Visit>) :
        RecyclerView.Adapter<VisitListAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateActionMode, which startSupportActionMode calls before the long-press
     * handler reads this field.
     */
    lateinit internal var actionMode: ActionMode
    /**
     * True from onCreateActionMode until onDestroyActionMode, and while it is true, taps toggle
     * selection instead of opening a chat.
     */
    internal var multiSelect = false
    /**
     * Holds adapter positions, not visit keys, so it is cleared whenever the mode ends.
     */
    internal val selectedItems = ArrayList<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.visits_item_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val visit = visitList[position]
        holder.nameTextView.text = visit.displayName
        holder.cityTextView.text = visit.city

        // Signature changes once a day so cached profile images are refreshed daily
        GlideApp.with(context)
                .load(visit.imgurl)
                .placeholder(R.drawable.default_profile_image)
                .signature(ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS))
                .into(holder.profileImage)
        // Rebinding repaints the background from selectedItems, which is how the redraw in
        // onDestroyActionMode clears the grey highlights.
        holder.bindView(position)
    }

    // Shows at most the first 10 visits
    override fun getItemCount(): Int {
        log("item size " + visitList.size)
        // With 14 visits this returns 10, so positions 10 to 13 are never bound or selectable.
        return if(visitList.size <= 10){
            visitList.size
        } else
            10
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val nameTextView: TextView = itemView.findViewById(R.id.profileName)
        val cityTextView: TextView = itemView.findViewById(R.id.cityText)
        val profileImage: ImageView = itemView.findViewById(R.id.profileImage)

        fun bindView(value: Int) {

            // Recycled views keep their last background, so it is set in both cases from the
            // current selection.
            if(selectedItems.contains(value)){
                itemView.setBackgroundColor(Color.LTGRAY)
            } else
                itemView.setBackgroundColor(Color.TRANSPARENT)

            // Returning true consumes the long press, so the click listener does not also fire.
            itemView.setOnLongClickListener(object: View.OnLongClickListener{
                override fun onLongClick(view: View): Boolean {
                    // A running mode is kept, with its selection, for a further long press
                    if (!multiSelect) (view.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    // Runs after the mode has started, so multiSelect is already true and the
                    // toggle takes effect; a first long press on row 3 gives selectedItems [3] and
                    // the title "1 selected".
                    selectItem(value)
                    actionMode.title = selectedItems.size.toString() + " selected"

                    return true
                }
            })

            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View) {
                    // While selecting, a tap toggles the row instead of opening a chat.
                    if(multiSelect){
                        selectItem(value)
                        actionMode.title = selectedItems.size.toString() + " selected"

                    } else {
                        val intent = Intent(context, ChatActivity::class.java)
                        // The visit's username keys the chat here and, in the delete handler,
                        // names its child node under visitsReference.
                        val visit = visitList[value]
                        intent.putExtra("username", visit.username)
                        intent.putExtra("displayname", visit.displayName)
                        intent.putExtra("imgurl", visit.imgurl)


                        context.startActivity(intent)
                        showInterstitial()
                    }
                }
            })

        }



        internal fun showInterstitial() {
            InterstitialAdSingleton.getInstance(context).showInterstitial()
        }

        /**
         * Toggles only while multiSelect is true, and updates this row's background directly
         * rather than through a notify call.
         */
        internal fun selectItem(item: Int) {
            log("selectItem outgoing")
            log("item is $item")
            if(multiSelect){
                if (selectedItems.contains(item)){
                   // On a list of Int, Kotlin's remove deletes the matching value, not the element
                   // at that index; removeAt is the indexed form.
                   selectedItems.remove(item)
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    selectedItems.add(item)
                    itemView.setBackgroundColor(Color.LTGRAY)
                }
            }
        }

    }

    /**
     * Appends and redraws all rows, but getItemCount still shows no more than ten.
     */
    fun addItem(item: Visit){
        visitList.add(item)
        notifyDataSetChanged()
    }

    internal fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    internal fun log(message: String) {
        Log.e("VisitListAdapter", message)
    }

    /**
     * Drives the action mode's lifecycle: creation enables selection, the delete item confirms and
     * deletes, and destruction resets the state.
     */
    val actionModeCallbacks = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            multiSelect = true
            // The title starts at "0 selected" because the long press selects its row only after
            // the mode is created.
            actionMode.setTitle(selectedItems.size.toString() + " selected")
            mode.menuInflater.inflate(R.menu.actions_chat, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false reports that the menu needs no update after creation.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when(item.itemId){
                R.id.chat_menu_delete -> {
                    // Deletion waits for the dialog, and the mode stays open until one of its
                    // buttons finishes it.
                    MaterialDialog.Builder(context)
                            .title("Delete Messages?")
                            .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                            .positiveText("Delete")
                            .negativeText("Cancel")
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // When offline, nothing is removed remotely or locally; the
                                    // mode is still finished, which clears the selection.
                                    if (Connection.isConnected(context)) {
                                        for (i in selectedItems) {
                                            // Remote deletes run before the local removals, while
                                            // the positions in selectedItems still match
                                            // visitList.
                                            visitsReference.child(visitList[i].username).removeValue()
                                        }
                                        // Remove from the highest index down so earlier removals don't shift later ones
                                        selectedItems.sort()
                                        // A selection [2, 5, 0] sorts to [0, 2, 5] and reverses to
                                        // [5, 2, 0]; removing 5 first leaves positions 2 and 0
                                        // valid.
                                        selectedItems.reverse()
                                        log(selectedItems.toString())
                                        for (i in selectedItems) {
                                            log("item is $i")
                                            visitList.removeAt(i)
                                        }
                                        // finish triggers onDestroyActionMode, whose
                                        // notifyDataSetChanged is what makes the removed rows
                                        // disappear.
                                        mode.finish()
                                    } else {
                                        toast("Check your connection.")
                                        mode.finish()
                                    }
                                }
                            }).onNegative(object : MaterialDialog.SingleButtonCallback{
                                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                                    materialDialog.dismiss()
                                    mode.finish()
                                }
                            }).show()
                    // Returns at once; the dialog's callbacks run later.
                    return true
                }
                else -> return false
            }
        }

        // Runs however the mode ends, whether by back, the done button or finish. It clears
        // multiSelect and the selection, then redraws so the highlights drop.
        override fun onDestroyActionMode(mode: ActionMode) {
            multiSelect = false
            selectedItems.clear()
            notifyDataSetChanged()
        }

    }

}
