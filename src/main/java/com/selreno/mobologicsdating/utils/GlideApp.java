/*
 * Each overload passes its argument to the matching Glide.with and casts the result. The cast
 * holds because GeneratedRequestManagerFactory makes every request manager a GlideRequests.
 * Passing a Fragment, activity or View lets Glide tie loads to that lifecycle.
 */
package com.selreno.mobologicsdating.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * The entry point that Glide's annotation processor makes from MyAppGlideModule: each call returns
 * the GlideRequests that Glide built for the given context.
 */
public final class GlideApp {
    /**
     * Private, since the class only holds static methods.
     */
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
