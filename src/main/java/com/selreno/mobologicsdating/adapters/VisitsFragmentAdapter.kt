/*
 * Pager adapter with two tabs: position 0 creates VisitsFragment titled "Visits", and any other
 * position creates VisitorsFragment titled "Visitors".
 */
package com.selreno.mobologicsdating.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.selreno.mobologicsdating.fragments.VisitorsFragment
import com.selreno.mobologicsdating.fragments.VisitsFragment

class VisitsFragmentAdapter(fm: FragmentManager) :FragmentPagerAdapter(fm){

    private lateinit var context: Context
    private val tabTitles = arrayOf("Visits","Visitors")

    /**
     * This is an ordinary member function, not a constructor. It only assigns context and ignores
     * fm.
     */
    fun VisitsFragmentAdapter(fm: FragmentManager, context: Context) {
        this.context = context
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabTitles[position]
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return if (position == 0) VisitsFragment.newInstance() else VisitorsFragment.newInstance()

    }
}
