/*
 * onViewCreated builds the adapter through the subclass hooks and points it at path plus the
 * stored user name. It then sets the empty text from the current list and registers a callback
 * with the hosting MainActivity. That callback redraws the list and the empty text each time
 * MainActivity reports a change. Subclasses change what is shown by overriding path, visits,
 * adapter and listen, and share everything else.
 */
package com.selreno.mobologicsdating.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.adapters.VisitListAdapter
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.models.Visit
import com.selreno.mobologicsdating.utils.PreferenceUtils

/**
 * The profiles this user visited, newest first; MainActivity keeps Data.visitsList current and
 * tells this page through visitAddedListener. VisitorsFragment shows the visitors the same way.
 */
open class VisitsFragment : Fragment() {

    protected open val path = "root/visit_list/visits/"
    /**
     * A getter, so each read sees whatever Data.visitsList holds now rather than a list captured
     * at construction.
     */
    protected open val visits: MutableList<Visit> get() = Data.visitsList

    protected open fun adapter(reference: DatabaseReference): RecyclerView.Adapter<*> =
        VisitListAdapter(activity!!, reference, visits)

    /**
     * Assigning replaces any earlier listener, so only the latest visits page gets refresh calls.
     */
    protected open fun listen(main: MainActivity, refresh: () -> Unit) {
        main.visitAddedListener = object : MainActivity.VisitAddedListener {
            override fun onVisitsAdded() = refresh()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // PreferenceUtils must already hold the user name; for user kim this reads
        // root/visit_list/visits/kim.
        val adapter = adapter(FirebaseDatabase.getInstance().getReference(path + PreferenceUtils.getUserName()))
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        // Runs once before any callback, so an empty list shows its text at once.
        showEmptyText()
        // The cast throws if the host is not a MainActivity.
        listen(activity as MainActivity) {
            // The whole list is redrawn, since the callback carries no position.
            adapter.notifyDataSetChanged()
            showEmptyText()
        }
    }

    /**
     * view is null before onCreateView returns or after the view is destroyed, and the ?. calls
     * then skip the update.
     */
    private fun showEmptyText() {
        view?.findViewById<TextView>(R.id.noVisitsText)?.visibility =
            if (visits.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitsFragment()
    }
}
