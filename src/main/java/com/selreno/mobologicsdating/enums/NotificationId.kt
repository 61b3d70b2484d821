/*
 * Defines one notification identifier, MESSAGE, given the value 25.
 */
package com.selreno.mobologicsdating.enums

enum class NotificationId(value: Int) {
    MESSAGE(25)
}
