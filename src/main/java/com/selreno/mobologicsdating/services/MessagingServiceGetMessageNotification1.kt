/*
 * Gives reflective access to one MessagingService's largeIconBitmap as a mutable property
 * reference bound to that instance. getOwner, name and getSignature describe the property. get
 * reads the lateinit field, so it throws before any assignment. set writes the field after casting
 * the value to Bitmap, so any other type throws ClassCastException.
 */
package com.selreno.mobologicsdating.services

import android.graphics.Bitmap

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MessagingServiceGetMessageNotification1(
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
