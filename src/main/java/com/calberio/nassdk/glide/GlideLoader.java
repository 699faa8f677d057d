/*
 * Static helpers that each load one image path into an ImageView through GlideApp. They differ
 * only in the request options they add: center crop, disk caching, an error image, a fixed size,
 * or a placeholder with high priority.
 */
package com.calberio.nassdk.glide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calberio.nassdk.R;

public class GlideLoader {

    /**
     * 加载网络图片
     */
    public static void loadImageView(Context mContext, String path, ImageView mImageView) {
        // A null context skips the load instead of reaching Glide.
        if (mContext != null) {
            GlideApp.with(mContext).load(path).centerCrop().into(mImageView);
        }
    }

    /**
     * 加载网络图片
     */
    @TargetApi(17)
    public static void loadImageView(Activity mContext, String path, ImageView mImageView) {
        // Activity.isDestroyed exists only from API 17, so older versions skip the check. On newer
        // versions a destroyed activity gets no load, since Glide rejects loads for a destroyed
        // activity.
        if (mContext != null && (Build.VERSION.SDK_INT < 17 || !mContext.isDestroyed())) {
            GlideApp.with(mContext).load(path).centerCrop().into(mImageView);
        }
    }

    /**
     * 头像图片加载
     */
    public static void displayHeadPortrait(Context mContext, String path, ImageView mImageView) {
        if (mContext != null) {
            GlideApp.with(mContext).load(path).centerCrop().into(mImageView);
        }
    }

    /**
     * 加载网络图片 ，图片的磁盘缓存类型
     */
    public static void loadImageViewDiskCache(Context mContext, String path, ImageView mImageView) {
        if (mContext != null) {
            // ALL keeps both the original data and the decoded result in the disk cache.
            GlideApp.with(mContext).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(mImageView);
        }
    }

    /**
     * 加载网络图片 ，设置加载失败时显示的图片
     */
    public static void displayImageView(Context mContext, String path, ImageView mImageView, int defaultImg) {
        if (mContext != null) {
            // defaultImg is a drawable resource id shown only when loading fails; nothing is shown
            // while loading.
            GlideApp.with(mContext).load(path).error(defaultImg).into(mImageView);
        }
    }

    /**
     *  加载网络图片 ，设置图片加载的大小
     */
    public static void loadImageViewSize(Context mContext, String path,int width, int height, ImageView mImageView) {
        if (mContext != null) {
            // override fixes the decode size in pixels instead of using the ImageView's measured
            // size.
            GlideApp.with(mContext).load(path).override(width, height).into(mImageView);
        }
    }

    /**
     * 加载网络图片 ，设置占位图和错误图，高优先级加载
     */
    public static void loadImageViewLoding(Context mContext, String path, ImageView mImageView) {
        // One drawable serves as both placeholder and error image. HIGH priority lets this request
        // start ahead of normal-priority ones.
        GlideApp.with(mContext).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ic_file_type_image_unknown).error(R.drawable.ic_file_type_image_unknown).priority(Priority.HIGH).into(mImageView);
    }


    public static void GuideDetory() {

    }
}
