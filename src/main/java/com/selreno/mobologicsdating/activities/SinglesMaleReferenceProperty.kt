/*
 * Exposes the bound MainActivity's singlesMaleReference as a mutable property reference, reading
 * and writing it through the receiver given at construction.
 */
package com.selreno.mobologicsdating.activities

import com.google.firebase.database.DatabaseReference

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Property reference to MainActivity.singlesMaleReference.
class SinglesMaleReferenceProperty(receiver : MainActivity) : MutablePropertyReference0(receiver) {
   /**
    * Casting null or a non-DatabaseReference value throws before the property changes.
    */
   override fun set(value: Any?) {
      (receiver as MainActivity).singlesMaleReference = value as DatabaseReference
   }

   override fun get(): Any? = (receiver as MainActivity).singlesMaleReference
   override val name: String get() = "singlesMaleReference"
   /**
    * JVM descriptor of the property's getter.
    */
   override fun getSignature(): String = "getSinglesMaleReference()Lcom/google/firebase/database/DatabaseReference;"
   override fun getOwner(): KDeclarationContainer = MainActivity::class
}
