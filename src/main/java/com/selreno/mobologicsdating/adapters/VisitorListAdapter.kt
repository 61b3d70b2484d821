/*
 * Shows visits in a RecyclerView, capped at ten rows, each with name, city and profile image, and
 * lets the user open a chat or delete entries through a contextual action mode. A long press
 * starts the action mode and toggles the row in selectedItems, a list of adapter positions shared
 * by the view holders and the action-mode callbacks. While multiSelect is true, taps toggle rows
 * instead of opening ChatActivity. Confirming delete removes each selected visit's child node,
 * keyed by username, from visitsReference and then from visitList. Finishing the mode clears the
 * selection and rebinds every row.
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

class VisitorListAdapter(val context: Context,val visitsReference: DatabaseReference,val visitList:MutableList<Visit>):
        RecyclerView.Adapter<VisitorListAdapter.ViewHolder>(){


    /**
     * Holds adapter positions, not Visit objects, so entries refer to indices into visitList as
     * they were when the rows were bound.
     */
    private val selectedItems = ArrayList<Int>()
    private var multiSelect = false
    /**
     * Assigned only in onCreateActionMode. The click listeners read it only after the mode has
     * been started, either when multiSelect is true or right after startSupportActionMode.
     */
    private lateinit var actionMode: ActionMode

    val actionModeCallbacks = object : ActionMode.Callback{
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            multiSelect = true
            // At creation the count is whatever is already selected, normally 0 because
            // onDestroyActionMode clears the list. The long-click handler updates the title again
            // after selecting.
            actionMode.title = "${selectedItems.size} selected"
            mode.menuInflater.inflate(R.menu.actions_chat,menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            if (item.itemId == R.id.chat_menu_delete) {
                MaterialDialog.Builder(context)
                        .title("Delete Messages?")
                        .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                        .positiveText("Delete")
                        .negativeText("Cancel")
                        .onPositive(object: MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // With no connection nothing is deleted, but the mode still
                                // finishes, so the selection is dropped either way.
                                if (Connection.isConnected(context)){
                                    for (index in selectedItems) {
                                        // Remote deletions run in the original selection order,
                                        // before the local list is touched, so every index still
                                        // points at the visit the user selected.
                                        visitsReference.child(visitList[index].username).removeValue()
                                    }
                                    // Remove from the highest index down so earlier removals don't shift later ones
                                    selectedItems.sort()
                                    selectedItems.reverse()
                                    log("$selectedItems")

                                    for (index in selectedItems) {
                                        log("item is $index")
                                        visitList.removeAt(index)
                                    }
                                    // Finishing the mode triggers onDestroyActionMode, whose
                                    // notifyDataSetChanged is what makes the removed rows
                                    // disappear from the screen.
                                    mode.finish()
                                }else {
                                    toast("Check your connection.")
                                    mode.finish()
                                }
                            }
                        })
                        .onNegative(object: MaterialDialog.SingleButtonCallback{
                            override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                                materialDialog.dismiss()
                                mode.finish()
                            }

                        })
                        .show()
                return true
            }
            return false
        }

        // Returning false tells the framework the menu was not changed here.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            multiSelect = false
            selectedItems.clear()
            // Rebinding every row resets the gray backgrounds and reflects any removals made in
            // visitList.
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.visits_item_layout,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val visit = visitList[position]
        viewHolder.nameTextView.text = visit.displayName
        viewHolder.cityTextView.text = visit.city
        // Signature changes once per day, so the cached image is refreshed daily
        GlideApp.with(context).load(visit.imgurl)
                .placeholder(R.drawable.default_profile_image)
                .signature(ObjectKey(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS))
                .into(viewHolder.profileImage)

        viewHolder.bindView(position)
    }

    override fun getItemCount(): Int {
        log("item size ${visitList.size}")
        // Shows at most ten rows. With 15 visits the count is 10, and with 4 it is 4.
        return if (visitList.size <= 10) visitList.size else 10
    }

    /**
     * Appends and refreshes the whole list. Items past the tenth are stored but not displayed,
     * because of the cap in getItemCount.
     */
    fun addItem(item: Visit){
        visitList.add(item)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val nameTextView = itemView.findViewById<TextView>(R.id.profileName)
        val cityTextView = itemView.findViewById<TextView>(R.id.cityText)
        val profileImage = itemView.findViewById<ImageView>(R.id.profileImage)

        /**
         * Receives the bind-time position, which the listeners below capture both as the selection
         * key and as the index into visitList.
         */
        fun bindView(value: Int){
            if (selectedItems.contains(value))
                itemView.setBackgroundColor(Color.LTGRAY)
            else
                itemView.setBackgroundColor(Color.TRANSPARENT)

            itemView.setOnLongClickListener(View.OnLongClickListener {
                val appCompatActivity = it.context as AppCompatActivity
                // Starting the action mode sets multiSelect first, so the selectItem call below
                // actually adds the row.
                // A running mode is kept, with its selection, for a further long press
                if (!multiSelect) appCompatActivity.startSupportActionMode(actionModeCallbacks)
                selectItem(value)
                // Refreshes the count after the toggle. For example, a first long press on a row
                // gives "1 selected".
                actionMode.title = "${selectedItems.size} selected"
                return@OnLongClickListener true
            })

            itemView.setOnClickListener(View.OnClickListener {
                if (multiSelect) {
                    selectItem(value)
                    actionMode.title = "${selectedItems.size} selected"
                }
                else{
                    // Opens the chat for this visit, passing username, displayname and imgurl as
                    // string extras.
                    val intent = Intent(context,ChatActivity::class.java)
                    val visit = visitList[value]
                    intent.putExtra("username",visit.username)
                    intent.putExtra("displayname",visit.displayName)
                    intent.putExtra("imgurl",visit.imgurl)
                    context.startActivity(intent)
                    // The interstitial is requested right after the chat activity is started.
                    showInterstitial()
                }
            })
        }

        fun showInterstitial(){
            InterstitialAdSingleton.getInstance(context).showInterstitial()
        }

        /**
         * Toggles the position only while multiSelect is true. The gray or transparent background
         * is set immediately, so no rebind is needed. remove(item) on a list of Int removes the
         * matching value, not the element at that index.
         */
        fun selectItem(item: Int){
            log("selectItem outgoing")
            log("item is $item")
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    selectedItems.add(item)
                    itemView.setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }

    private fun toast(message:String){
        Toast.makeText(context,message, Toast.LENGTH_LONG).show()
    }

    private fun log(message: String){
        // Logs at error level under a fixed tag.
        Log.e("VisitorFListAdapter",message)
    }
}
