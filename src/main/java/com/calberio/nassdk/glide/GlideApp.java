/*
 * Forwards each static call to the Glide method of the same name. The with overloads cast the
 * returned request manager to GlideRequests so callers get that type. The casts hold only when
 * Glide is set up to build GlideRequests; otherwise each with call throws ClassCastException.
 * GlideLoader reaches Glide only through these with overloads.
 */
package com.calberio.nassdk.glide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry point that delegates to {@link Glide} and returns {@link GlideRequests}.
 */
public final class GlideApp {
  /**
   * The private constructor blocks instances, since the class holds only static forwarders.
   */
  private GlideApp() {}

  /** @see Glide#getPhotoCacheDir(android.content.Context) */
  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  /** @see Glide#getPhotoCacheDir(android.content.Context, String) */
  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context, @NonNull String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  /** @see Glide#get(android.content.Context) */
  @NonNull
  public static Glide get(@NonNull Context context) {
    // Returns the process-wide Glide singleton, creating it from the context on first use.
    return Glide.get(context);
  }

  /** @see Glide#init(Glide) */
  @Deprecated
  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void init(Glide glide) {
    Glide.init(glide);
  }

  /** @see Glide#init(android.content.Context, com.bumptech.glide.GlideBuilder) */
  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void init(@NonNull Context context, @NonNull GlideBuilder builder) {
    // Marked visible for testing; it configures the process-wide instance from the given builder.
    Glide.init(context, builder);
  }

  /** @see Glide#tearDown() */
  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void tearDown() {
    // Releases the process-wide instance, so the next get builds a fresh one.
    Glide.tearDown();
  }

  /** @see com.bumptech.glide.Glide#with(android.content.Context) */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    // A request made with a plain Context follows the application lifecycle; when the context is
    // an Activity, Glide scopes the request to that screen instead.
    return (GlideRequests) Glide.with(context);
  }

  /** @see com.bumptech.glide.Glide#with(android.app.Activity) */
  @NonNull
  public static GlideRequests with(@NonNull Activity activity) {
    // Requests made here pause, resume and clear with the activity's lifecycle.
    return (GlideRequests) Glide.with(activity);
  }

  /** @see com.bumptech.glide.Glide#with(android.support.v4.app.FragmentActivity) */
  @NonNull
  public static GlideRequests with(@NonNull FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /** @see com.bumptech.glide.Glide#with(android.app.Fragment)  */
  @NonNull
  public static GlideRequests with(@NonNull Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /** @see com.bumptech.glide.Glide#with(android.support.v4.app.Fragment) */
  @NonNull
  public static GlideRequests with(@NonNull android.support.v4.app.Fragment fragment) {
    // Scopes requests to the support fragment's lifecycle.
    return (GlideRequests) Glide.with(fragment);
  }

  /** @see com.bumptech.glide.Glide#with(View) */
  @NonNull
  public static GlideRequests with(@NonNull View view) {
    // Glide looks up the fragment or activity that holds the view and scopes requests to it.
    return (GlideRequests) Glide.with(view);
  }
}
