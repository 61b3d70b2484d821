/*
 * Gets and sets MainActivity's singles-loaded listener field; each set overwrites it, and get may
 * return null.
 */
package com.selreno.mobologicsdating.activities

internal class SinglesChildAddedRef(private val activity : MainActivity) {

    fun set(value: MainActivity.UpdateSinglesLoadedListener) {
        activity.updateSinglesLoadedListener = value
    }

    fun get(): MainActivity.UpdateSinglesLoadedListener? {
        return activity.updateSinglesLoadedListener
    }
}
