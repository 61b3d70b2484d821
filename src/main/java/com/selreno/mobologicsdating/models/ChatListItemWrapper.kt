/*
 * Pairs a chat entry with an unread count that starts at zero; the entry itself has no default.
 */
package com.selreno.mobologicsdating.models

data class ChatListItemWrapper(
    var unreadCount: Int = 0,
    var chatListItem: ChatListItem
)
