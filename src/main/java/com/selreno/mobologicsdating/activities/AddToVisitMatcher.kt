/*
 * Predicate that matches any Visit whose username equals the captured item's username, whatever
 * its other fields hold.
 */
package com.selreno.mobologicsdating.activities

import com.selreno.mobologicsdating.models.Visit

internal class AddToVisitMatcher(private val item: Visit) : (Visit) -> Boolean {

    override fun invoke(it: Visit): Boolean {
        return it.username == item.username
    }
}
