/*
 * Describes one user as thirteen strings, all defaulting to empty, so a no-argument constructor
 * exists.
 */
package com.selreno.mobologicsdating.models

data class Profile(
    val displayName: String = "",
    val uniqueId: String= "",
    val email: String = "",
    val age: String = "",
    val gender: String = "",
    val interest: String = "",
    val imgurl: String = "",
    val aboutme: String = "",
    val city: String = "",
    val lat: String = "",
    val long: String = "",
    val password: String = "",
    val token: String = ""
)
