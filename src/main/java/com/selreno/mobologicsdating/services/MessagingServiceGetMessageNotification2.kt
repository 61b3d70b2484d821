/*
 * Binds a mutable property reference to largeIconBitmap on a given MessagingService. The owner,
 * name and JVM signature identify that property. get returns the field and fails while it is still
 * unassigned. set casts its argument to Bitmap before storing it, so a value of another type
 * throws ClassCastException.
 */
package com.selreno.mobologicsdating.services

import android.graphics.Bitmap

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MessagingServiceGetMessageNotification2(
    receiver: MessagingService
) : MutablePropertyReference0(receiver) {

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(
            MessagingService::class.java)
    }

    override val name: String
        get() {
        return "largeIconBitmap"
    }

    override fun getSignature(): String {
        return "getLargeIconBitmap()Landroid/graphics/Bitmap;"
    }

    override fun get(): Any {
        return (receiver as MessagingService).largeIconBitmap
    }

    override fun set(value: Any?) {
        (receiver as MessagingService).largeIconBitmap = value as Bitmap
    }
}
