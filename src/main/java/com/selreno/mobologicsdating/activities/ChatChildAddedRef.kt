/*
 * Reads and writes the activity's chat-list listener field directly, so a set replaces any earlier
 * value; get may return null.
 */
package com.selreno.mobologicsdating.activities

internal class ChatChildAddedRef(private val activity : MainActivity) {

    fun set(value: MainActivity.UpdateChatListListener) {
        activity.updateChatListListener = value
    }

    fun get(): MainActivity.UpdateChatListListener? {
        return activity.updateChatListListener

    }
}
