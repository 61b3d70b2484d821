/*
 * Function object that returns true for a Visit whose username equals the captured item's
 * username; no other field is compared.
 */
package com.selreno.mobologicsdating.activities

import com.selreno.mobologicsdating.models.Visit

internal class AddToVisitorMatcher(private val item: Visit) : (Visit) -> Boolean {

    override fun invoke(it: Visit): Boolean {
        return it.username == item.username
    }
}
