package com.selreno.mobologicsdating.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.MainActivity
import com.selreno.mobologicsdating.adapters.VisitorListAdapter
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.utils.PreferenceUtils

/**
 * The users who visited this one, newest first; MainActivity keeps Data.visitorList current and
 * tells this page through visitorAddedListener.
 */
class VisitorsFragment : Fragment() {

    private lateinit var adapter: VisitorListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val reference = FirebaseDatabase.getInstance().getReference("root/visit_list/visitors/" + PreferenceUtils.getUserName())
        adapter = VisitorListAdapter(activity!!, reference, Data.visitorList)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        showEmptyText()
        (activity as MainActivity).visitorAddedListener = object : MainActivity.VisitorAddedListener {
            override fun onVisitorAdded() {
                adapter.notifyDataSetChanged()
                showEmptyText()
            }
        }
    }

    private fun showEmptyText() {
        view?.findViewById<TextView>(R.id.noVisitsText)?.visibility =
            if (Data.visitorList.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitorsFragment()
    }
}
