/*
 * Shows a searchable list of profiles loaded from Data.singlesList. onCreate copies those
 * profiles once into list and gives the RecyclerView's UsersListAdapter its own mutable copy. The
 * options menu opens the search field straight away. Each query change replaces the adapter's
 * users with a filtered subset of that fixed list. Collapsing the search closes the screen, and
 * the menu callbacks rely on adapter having been set in onCreate.
 */
package com.selreno.mobologicsdating.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.adapters.UsersListAdapter
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Profile

class UsersListActivity : AppCompatActivity() {

    private lateinit var adapter :UsersListAdapter

    /**
     * The full snapshot every search filters from, so clearing the query always brings back
     * everyone.
     */
    private var list:List<Profile> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users_list)
        setupAdapter()
    }


    private fun setupAdapter() {
        log("fetchDataFromFirebase")
        // Copying into a new ArrayList keeps list separate from any later changes to Data.singlesList.
        list = ArrayList(Data.singlesList)

        // The empty-state text depends only on the initial load and is not updated when a search
        // matches nothing.
        if (list.isNotEmpty())
            findViewById<TextView>(R.id.noChatsText).visibility=View.GONE
        else
            findViewById<TextView>(R.id.noChatsText).visibility=View.VISIBLE

        // The adapter gets a separate mutable copy so that setUsers calls never alter list.
        adapter =
            UsersListAdapter(
                this,
                list.toMutableList()
            )
        findViewById<RecyclerView>(R.id.recyclerView).run {
            adapter = this@UsersListActivity.adapter
            layoutManager = LinearLayoutManager(this@UsersListActivity)
        }
    }

    private var searchExpanded = false

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu!!.findItem(R.id.search)
        // The search field opens as soon as the menu is built, before the expand listener below is
        // attached.
        searchItem.expandActionView()
        val searchView = searchItem.actionView as SearchView
        val lock = Any()
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                log("action expand")
                searchExpanded =true
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                log("action collapse")
                // Collapsing the search field, for example with back, ends the activity rather
                // than returning to an unfiltered list.
                finish()
                return false
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                log("onText Submitted")

                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                log("on Text Changed")

                if (!newText.isNullOrBlank()) {
                    // search

                    log("text not null or empty")
                    // With the query "an", names such as "Dana" and "ANNA" match. Because the
                    // query is escaped, "a.b" matches only a literal dot. A profile whose
                    // displayName is null makes the !! throw.
                    synchronized(lock){
                        // the query is matched literally, case-insensitively, against display names
                        adapter.setUsers(list.filter { profile -> profile.displayName!!.toLowerCase().contains(Regex(Regex.escape(newText!!.toLowerCase()))) }.toMutableList())
                    }
                }else{
                    // A null or blank query restores a fresh copy of the full list.
                    adapter.setUsers(list.toMutableList())
                }
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        return super.onOptionsItemSelected(item)
    }


    private fun filterCondition(profileText:String, searchText:String):Boolean{
        return true
    }

    private fun toast(message:String){
        Toast.makeText(applicationContext,message,Toast.LENGTH_LONG).show()
    }

    /**
     * Every message is logged at error level under one fixed tag.
     */
    private fun log(message:String){
        Log.e("ChatListAdapter",message)
    }

}
