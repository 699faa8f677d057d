package com.calberio.nassdk.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests keeps its default options in, written by hand in the shape
 * Glide's annotation processor gives it (the processor does not run in this build).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
