package com.selreno.mobologicsdating.activities

/**
 * Reads and writes the activity's visitor listener; it can't be cleared, only replaced.
 */
internal class VisitorAddedRef(private val activity : MainActivity) {

    fun set(value: MainActivity.VisitorAddedListener) {
        activity.visitorAddedListener = value
    }

    fun get(): MainActivity.VisitorAddedListener? {
        return activity.visitorAddedListener

    }
}
