package com.selreno.mobologicsdating.activities

/**
 * Reads and writes the activity's visit listener; it can't be cleared, only replaced.
 */
internal class VisitAddedRef(private val activity : MainActivity) {

    fun set(value: MainActivity.VisitAddedListener) {
        activity.visitAddedListener = value
    }

    fun get(): MainActivity.VisitAddedListener? {
        return activity.visitAddedListener

    }
}
