/*
 * Bottom bar for uploading, wrapping the inflated content view in a PopupWindow with a path row, a
 * path text and an upload button. The constructor binds the views, and callers then set the path
 * text and attach the select-path and upload click listeners.
 */
package com.calberio.nassdk.view;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.nassdk.R;

public class FileUploadBottomPopwindow extends PopupWindow {
    private RelativeLayout rlPath;
    private TextView tvUpload;
    private TextView tvPath;

    /**
     * 初始化视图
     */
    void initView(View rootView) {
        rlPath = rootView.findViewById(R.id.rl_path);
        tvUpload = rootView.findViewById(R.id.tv_upload);
        tvPath = rootView.findViewById(R.id.tv_path);
    }

    public RelativeLayout getRlPath() {
        return rlPath;
    }

    public TextView getTvUpload() {
        return tvUpload;
    }

    public TextView getTvPath() {
        return tvPath;
    }

    /**
     * The whole path row takes the click, not just its text.
     */
    public void setSelectPathListener(View.OnClickListener listener) {
        rlPath.setOnClickListener(listener);
    }

    public void setUploadListener(View.OnClickListener listener) {
        tvUpload.setOnClickListener(listener);
    }


    public FileUploadBottomPopwindow(View contentView, int width, int height) {
        super(contentView, width, height);
        initView(contentView);
    }


}
