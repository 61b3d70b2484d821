/*
 * Reuses VisitsFragment's layout, empty-text handling and refresh wiring. It overrides only the
 * database path, the shared list, the adapter class and the MainActivity listener slot it fills.
 */
package com.selreno.mobologicsdating.fragments

import android.support.v7.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.adapters.VisitorListAdapter
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Visit

/**
 * The users who visited this one, newest first; MainActivity keeps Data.visitorList current and
 * tells this page through visitorAddedListener.
 */
class VisitorsFragment : VisitsFragment() {

    /**
     * VisitsFragment appends the signed-in user name: for user kim the adapter gets
     * root/visit_list/visitors/kim.
     */
    override val path = "root/visit_list/visitors/"
    override val visits: MutableList<Visit> get() = Data.visitorList

    override fun adapter(reference: DatabaseReference): RecyclerView.Adapter<*> =
        VisitorListAdapter(activity!!, reference, visits)

    override fun listen(main: MainActivity, refresh: () -> Unit) {
        // Assigning replaces any earlier listener, so only the most recently created visitors page
        // is refreshed.
        main.visitorAddedListener = object : MainActivity.VisitorAddedListener {
            override fun onVisitorAdded() = refresh()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitorsFragment()
    }
}
