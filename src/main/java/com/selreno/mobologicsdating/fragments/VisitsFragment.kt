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
import com.selreno.mobologicsdating.adapters.VisitListAdapter
import com.selreno.mobologicsdating.models.Data
import com.selreno.mobologicsdating.utils.PreferenceUtils

/**
 * The profiles this user visited, newest first; MainActivity keeps Data.visitsList current and
 * tells this page through visitAddedListener.
 */
class VisitsFragment : Fragment() {

    private lateinit var adapter: VisitListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val reference = FirebaseDatabase.getInstance().getReference("root/visit_list/visits/" + PreferenceUtils.getUserName())
        adapter = VisitListAdapter(activity!!, reference, Data.visitsList)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
        showEmptyText()
        (activity as MainActivity).visitAddedListener = object : MainActivity.VisitAddedListener {
            override fun onVisitsAdded() {
                adapter.notifyDataSetChanged()
                showEmptyText()
            }
        }
    }

    private fun showEmptyText() {
        view?.findViewById<TextView>(R.id.noVisitsText)?.visibility =
            if (Data.visitsList.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitsFragment()
    }
}
