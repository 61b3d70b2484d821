/*
 * Lists three row kinds, IN, OUT and DATE, each numbered.
 */
package com.selreno.mobologicsdating.chatmodule

enum class ViewType(viewType: Int) {
    IN(0), OUT(1), DATE(2)
}
