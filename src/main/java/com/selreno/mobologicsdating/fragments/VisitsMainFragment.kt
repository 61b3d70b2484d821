/*
 * Shows a ViewPager whose pages come from VisitsFragmentAdapter and links a TabLayout to it, so
 * tapping a tab and swiping between pages stay in step.
 */
package com.selreno.mobologicsdating.fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.adapters.VisitsFragmentAdapter

/**
 * The Visits tab: two pages, the profiles this user visited and the users who visited this one.
 */
class VisitsMainFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visits_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.title = "Visits"
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // childFragmentManager makes the pages children of this fragment, so they go away with it
        // instead of staying in the activity.
        viewPager.adapter = VisitsFragmentAdapter(childFragmentManager)
        // setupWithViewPager takes the tab titles from the adapter, so it has to follow setting
        // the adapter.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitsMainFragment()
    }
}
