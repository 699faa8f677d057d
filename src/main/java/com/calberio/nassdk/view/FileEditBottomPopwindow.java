/*
 * Bottom action bar for editing files, wrapping an inflated layout in a PopupWindow and exposing
 * its download, share, delete, more and cut rows. The constructor binds the views through
 * initView, so the getters and listener setters work on views found in the content view passed in.
 * Callers attach click handlers through the setters, and the popup holds no selection state of its
 * own.
 */
package com.calberio.nassdk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;

public class FileEditBottomPopwindow extends PopupWindow {
    private LinearLayout llDownload;
    private LinearLayout llShare;
    private LinearLayout llDelete;
    private LinearLayout llMore;
    private LinearLayout llCut;
    private ImageView ivMore;

    /**
     * 初始化视图
     */
    void initView(View rootView) {
        llDownload = rootView.findViewById(R.id.ll_download);
        llShare = rootView.findViewById(R.id.ll_share);
        llDelete = rootView.findViewById(R.id.ll_delete);
        llMore = rootView.findViewById(R.id.ll_more);
        ivMore = rootView.findViewById(R.id.iv_more);
        llCut = rootView.findViewById(R.id.ll_cut);
        // The null check comes first so a missing user name leaves the cut row visible instead of
        // throwing; only the exact name "guest" hides it.
        if (SingletonSetting.getInstance().getUserName() != null && SingletonSetting.getInstance().getUserName().equals("guest") ) {
            llCut.setVisibility(View.GONE);
        }else {
            llCut.setVisibility(View.VISIBLE);
        }
    }

    public LinearLayout getLlCut() {
        return llCut;
    }

    public ImageView getIvMore() {
        return ivMore;
    }

    public LinearLayout getLlDownload() {
        return llDownload;
    }


    public LinearLayout getLlShare() {
        return llShare;
    }

    public LinearLayout getLlDelete() {
        return llDelete;
    }

    public LinearLayout getLlMore() {
        return llMore;
    }

    /**
     * Each setter replaces any click listener the row had before.
     */
    public void setDownloadListener(View.OnClickListener listener) {
        llDownload.setOnClickListener(listener);
    }

    public void setShareListener(View.OnClickListener listener) {
        llShare.setOnClickListener(listener);
    }

    public void setDeleteListener(View.OnClickListener listener) {
        llDelete.setOnClickListener(listener);
    }

    public void setMoreListener(View.OnClickListener listener) {
        llMore.setOnClickListener(listener);
    }

    public void setCutListener(View.OnClickListener listener) {
        llCut.setOnClickListener(listener);
    }

    public FileEditBottomPopwindow(View contentView, int width, int height) {
        super(contentView, width, height);
        // initView runs right after super so the fields are set before any setter can be called.
        initView(contentView);
    }


}
