/*
 * Holds one chat entry's text, time, date and integer type.
 */
package com.selreno.mobologicsdating.chatmodule

data class Message(var message: String = "", var time: String = "",var date : String = "", var type: Int = 0) {
}
