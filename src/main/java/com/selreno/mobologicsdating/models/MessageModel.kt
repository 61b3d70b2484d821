/*
 * Ties a message, which may be null, to a key, an integer type and a date string.
 */
package com.selreno.mobologicsdating.models

import com.selreno.mobologicsdating.chatmodule.Message

data class MessageModel(
    var key: String,
    var message: Message?,
    var type: Int,
    var date: String
)
