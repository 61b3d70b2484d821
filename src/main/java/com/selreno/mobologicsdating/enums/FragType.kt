/*
 * Lists four fragment kinds, PROFILE, CHAT, VISITS and SINGLES, numbered one to four.
 */
package com.selreno.mobologicsdating.enums

enum class FragType (value: Int) {

    PROFILE(1), CHAT(2), VISITS(3) , SINGLES(4)
}
