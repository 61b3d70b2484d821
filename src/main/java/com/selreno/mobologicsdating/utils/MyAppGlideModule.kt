/*
 * Registers the app's Glide module so that Glide generates the GlideApp API.
 */
package com.selreno.mobologicsdating.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
