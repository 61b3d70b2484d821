/*
 * Holds five string fields for a chat entry; all default to empty, so it can be built without
 * arguments.
 */
package com.selreno.mobologicsdating.models

data class ChatListItem(
    var displayname: String = "",
    var username: String = "",
    var lastsent: String = "",
    var lastmessage: String = "",
    var imgurl: String = ""
)
