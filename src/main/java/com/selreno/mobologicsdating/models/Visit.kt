/*
 * Holds one visitor's user name, display name, picture URL and city, each defaulting to an empty
 * string.
 */
package com.selreno.mobologicsdating.models

data class Visit(val username: String = "", val displayName: String = "", val imgurl: String = "", val city: String = "")
