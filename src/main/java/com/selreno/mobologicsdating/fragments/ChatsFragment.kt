/*
 * Shows a chat list, with a toolbar search box, for the user named by
 * PreferenceUtils.getUserName(). The rows come from the shared Data.chatList. setupAdapter copies
 * it once the view exists, and MainActivity can push later changes through the listener handed to
 * it in onCreate, which recopies the list and hands it to the adapter. The search filter always
 * works on the latest copy held in list. A companion flag records whether the screen sits between
 * onResume and onStop, and showing the view cancels the message notification.
 */
package com.selreno.mobologicsdating.fragments

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.adapters.ChatListAdapter
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton
import com.selreno.mobologicsdating.enums.NotificationId
import com.selreno.mobologicsdating.models.ChatListItemWrapper
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.utils.PreferenceUtils

class ChatsFragment : Fragment() {

    private lateinit var adapter: ChatListAdapter
    private lateinit var firebaseDatabase: FirebaseDatabase
    private lateinit var chatListReference: DatabaseReference
    private lateinit var chatListListener: ChildEventListener
    /**
     * The latest copy of Data.chatList. Both search filtering and the cleared-search reset read
     * it, and the adapter only ever receives further copies of it.
     */
    private var list: List<ChatListItemWrapper> = ArrayList()
    private lateinit var chatsReference: DatabaseReference



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseDatabase = FirebaseDatabase.getInstance()
        (activity as MainActivity).updateChatListListener = getUpdateListListener()
        // Both database paths are scoped to the current user name, and both are passed to the
        // adapter.
        chatListReference = firebaseDatabase.getReference("root/chatlist/" + PreferenceUtils.getUserName())
        chatsReference = firebaseDatabase.getReference("root/chats/" + PreferenceUtils.getUserName())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without this, onCreateOptionsMenu is not called and the search menu never appears.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_chats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity!!.title = "Chats"
        log("onViewCreated")
        // setupAdapter reads view, so it must run here, after onCreateView has returned the
        // layout.
        setupAdapter()
        cancelMessageNotification()
    }

    private fun cancelMessageNotification() {
        val notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NotificationId.MESSAGE.ordinal)
    }

    companion object {
        /**
         * True from onResume until onStop. As a companion field, it is shared by every instance.
         */
        var chatListFragmentActive: Boolean = false

        @JvmStatic
        fun newInstance() = ChatsFragment()
    }


    override fun onStop() {
        super.onStop()
        chatListFragmentActive = false
        log("onStop")
    }

    override fun onResume() {
        super.onResume()
        chatListFragmentActive = true
        log("onResume")
    }

    private fun setupAdapter() {
        log("fetchDataFromFirebase")
        // Takes a snapshot of Data.chatList; onChatItemAdded takes a new one for this list and the
        // search filter.
        list = ArrayList(Data.chatList)
        // An empty snapshot shows the no-chats text instead of a blank list.
        if (list.size > 0) {
            view!!.findViewById<TextView>(R.id.noChatsText).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.noChatsText).visibility = View.VISIBLE
        }

        // The adapter gets its own copy, so setUsers can later replace its rows while list stays
        // as it is.
        adapter = ChatListAdapter(activity!!, chatsReference,chatListReference, ArrayList(list))
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
    }

    private fun getUpdateListListener(): MainActivity.UpdateChatListListener {

        return object : MainActivity.UpdateChatListListener {
            /**
             * Takes the chat list anew and hands a copy to the adapter; the empty-state text is
             * toggled only while this screen has its view.
             */
            override fun onChatItemAdded() {
                list = ArrayList(Data.chatList)
                if (Data.chatList.size > 0) {
                    view?.findViewById<TextView>(R.id.noChatsText)?.visibility = View.GONE
                } else {
                    view?.findViewById<TextView>(R.id.noChatsText)?.visibility = View.VISIBLE
                }
                // Passing the full copy drops any active search filter until the query text
                // changes again.
                adapter.setUsers(ArrayList(list))
            }
        }
    }


    /**
     * Attaches a child listener to this user's chat-list path. Only onChildAdded acts, and it logs
     * the event plus the previous child's key when one exists.
     */
    private fun setListener() {
        log("setListener")

        chatListListener = object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onChildAdded(data: DataSnapshot, previousChildName: String?) {
                log("childAdded")

                previousChildName?.let { log(it) }
            }

            override fun onChildChanged(data: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildMoved(data: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildRemoved(data: DataSnapshot) {

            }
        }

        chatListReference.addChildEventListener(chatListListener)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        log("onCreateOptionsMenu")

        inflater?.inflate(R.menu.search_menu, menu)

        // Requires search_menu to define R.id.search with a SearchView action view, or the cast
        // fails.
        val item = menu!!.findItem(R.id.search)
        val searchView = item.actionView as SearchView
        val lock = Any()
        // Returning true lets the search item expand and collapse. Both callbacks only log.
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                log("action expand")
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                log("action collapse")
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting only logs, because filtering already runs on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                log("onText Submitted")
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                log("on Text Changed")

                // A null, empty or whitespace-only query restores the full snapshot.
                if (newText.isNullOrBlank()) {
                    adapter.setUsers(ArrayList(list))
                } else {
                    synchronized(lock) {

                        // the query is matched literally so characters like "(" or "+" don't break the pattern
                        adapter.setUsers(ArrayList(list.filter {
                            // This is a case-insensitive substring test. For the query "An", the
                            // name "Anna" becomes "anna", which contains "an", so that row is
                            // kept. Every item must have a non-null displayname.
                            Regex.fromLiteral(newText!!.toLowerCase()).containsMatchIn(it.chatListItem.displayname!!.toLowerCase())
                        }))
                    }


                }

                // Returning true marks the change as handled here.
                return true
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun showInterstitial() {
        InterstitialAdSingleton.getInstance(activity!!).showInterstitial()
    }

    private fun log(message: String) {
        // Every message is logged under the ChatsFragment tag at error level.
        Log.e("ChatsFragment", message)
    }

}
