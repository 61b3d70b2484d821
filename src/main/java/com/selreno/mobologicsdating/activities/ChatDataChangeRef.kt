/*
 * Accessor over the same MainActivity chat-list listener field that ChatChildAddedRef uses; a set
 * from either class replaces the value both read.
 */
package com.selreno.mobologicsdating.activities

internal class ChatDataChangeRef(private val activity : MainActivity) {

    fun set(value: MainActivity.UpdateChatListListener) {
        activity.updateChatListListener = value
    }

    fun get(): MainActivity.UpdateChatListListener? {
        return activity.updateChatListListener
    }
}
