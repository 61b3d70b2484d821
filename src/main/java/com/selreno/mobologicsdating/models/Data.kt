/*
 * Keeps four process-wide mutable lists in a companion object, so every caller reads and writes
 * the same instances.
 */
package com.selreno.mobologicsdating.models

class Data {
    companion object {
        val visitsList: MutableList<Visit> = mutableListOf()
        val visitorList: MutableList<Visit> = mutableListOf()
        val chatList: MutableList<ChatListItemWrapper> = mutableListOf()
        val singlesList: MutableList<Profile> = mutableListOf()

    }
}
