/*
 * Thin wrapper over MainActivity's singles-loaded listener: set assigns the field directly, and
 * get returns it, possibly null.
 */
package com.selreno.mobologicsdating.activities

internal class SinglesChildAddedRef3(private val activity : MainActivity) {

    fun set(value: MainActivity.UpdateSinglesLoadedListener) {
        activity.updateSinglesLoadedListener = value
    }

    fun get(): MainActivity.UpdateSinglesLoadedListener? {
        return activity.updateSinglesLoadedListener
    }
}
