/*
 * Slash-separated path prefixes held as compile-time constants; each ends in a slash, so a key can
 * be appended directly.
 */
package com.selreno.mobologicsdating.models

class Path {
    companion object {
        /**
         * Singles are split into separate prefixes by gender.
         */
        const val femaleSingles = "root/users/female/"
        const val maleSingles = "root/users/male/"
        const val visits = "root/visit_list/visits/"
        const val visitors = "root/visit_list/visitors/"
        const val chatListPath = "root/chatlist/"
        const val chatPath = "root/chats/"
        const val tokens = "root/tokens/"
    }
}
