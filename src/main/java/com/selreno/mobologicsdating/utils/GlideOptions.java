package com.selreno.mobologicsdating.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that Glide's annotation processor makes; GlideRequests wraps every
 * default option set in it.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
