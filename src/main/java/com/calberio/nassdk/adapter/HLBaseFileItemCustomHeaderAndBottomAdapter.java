/*
 * Manages a pair of popup windows, a header pinned to the top and a bar pinned to the bottom,
 * shown over a file list while it is in checkbox selection mode. Constructors that receive a
 * parent view build both windows through the abstract initHeader and initBottom; the others leave
 * them null, and the show and dismiss methods then do nothing. Switching checkbox mode shows or
 * dismisses the windows before the base adapter changes its own state. It also dims or restores
 * the host window through its alpha.
 */
package com.calberio.nassdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.FileType;

import java.util.List;

public abstract class HLBaseFileItemCustomHeaderAndBottomAdapter extends HLBaseFileItemAdapter {
    /**
     * Anchor for showAtLocation; it is set only by the constructors that also build the popups.
     */
    public View parentView;
    /**
     * Both are null unless a parentView constructor ran; when the header exists it is always shown
     * and dismissed together with the bottom window.
     */
    public PopupWindow checkModeBottomPopwindow,checkModeHeaderPopWindow;

    /**
     * The header is built first, so a subclass's initBottom can rely on the header already
     * existing.
     */
    public void initCheckedModeWindow(){
        checkModeHeaderPopWindow=initHeader();
        checkModeBottomPopwindow=initBottom();
    }
    public HLBaseFileItemCustomHeaderAndBottomAdapter(Context context, View parentView){
        super(context);
        this.parentView=parentView;
        initCheckedModeWindow();
    }
    public HLBaseFileItemCustomHeaderAndBottomAdapter(Context context){
        super(context);
    }
    public HLBaseFileItemCustomHeaderAndBottomAdapter(List list, Context context, FileType fileType) {
        super(list, context, fileType);
    }
    public HLBaseFileItemCustomHeaderAndBottomAdapter(List list, Context context) {
        super(list, context);
    }
    public HLBaseFileItemCustomHeaderAndBottomAdapter(List list, Context context,View parentView) {
        super(list, context);
        this.parentView=parentView;
        initCheckedModeWindow();
    }


    public HLBaseFileItemCustomHeaderAndBottomAdapter(FileItem root, Context context, View parentView, FileType fileType){
        super(root, context, fileType);
        this.parentView=parentView;
        initCheckedModeWindow();
    }

    public HLBaseFileItemCustomHeaderAndBottomAdapter(FileItem root, Context context, FileType fileType) {
        super(root, context, fileType);
    }

    public HLBaseFileItemCustomHeaderAndBottomAdapter(FileItem root, Context context) {
        super(root, context, true);
    }

    public HLBaseFileItemCustomHeaderAndBottomAdapter(FileItem root, Context context, View parentView) {
        super(root, context, true);
        this.parentView=parentView;
        initCheckedModeWindow();
    }

    public HLBaseFileItemCustomHeaderAndBottomAdapter(FileItem root, Context context, FileType fileType, boolean initData) {
        super(root, context,fileType,initData);
    }




    public abstract PopupWindow initHeader();
    public abstract PopupWindow initBottom();

    /**
     * The header sits below the status bar because its y offset equals the status bar height; the
     * bottom bar is shown alone only when there is no header at all.
     */
    public void showHeaderAndBootomPopwindow() {
        if(checkModeHeaderPopWindow!=null&&!checkModeHeaderPopWindow.isShowing()) {
            checkModeHeaderPopWindow.showAtLocation(parentView, Gravity.TOP, 0, DensityUtil.getStatusHeight(context));
            checkModeBottomPopwindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

        }else if(checkModeBottomPopwindow!=null&&!checkModeBottomPopwindow.isShowing()&&checkModeHeaderPopWindow==null){
            checkModeBottomPopwindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Keyed on the header's visibility alone, so a bottom bar shown without a header is not
     * dismissed here; dismissBottomPopwindow handles that case.
     */
    public void dismissHeaderAndBootomPopwindow() {
        if(checkModeHeaderPopWindow!=null&&checkModeHeaderPopWindow.isShowing()) {
            checkModeHeaderPopWindow.dismiss();
            checkModeBottomPopwindow.dismiss();
        }
    }

    public void dismissBottomPopwindow() {
        if(checkModeBottomPopwindow!=null&&checkModeBottomPopwindow.isShowing()) {
            checkModeBottomPopwindow.dismiss();
        }
    }

    /**
     * Requires context to be an Activity, otherwise the cast throws ClassCastException; an alpha
     * of 1.0 is fully opaque and smaller values make the window more transparent.
     */
    @Override
    public void backgroundAlpha(float f) {
        Log.e("wu","执行了屏幕变暗");
            WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
            lp.alpha = f;
            ((Activity)context).getWindow().setAttributes(lp);

    }
    /**
     * Same as above, but takes the activity directly and needs no cast of context.
     */
    public void backgroundAlpha(Activity activity, float f) {
        WindowManager.LayoutParams lp = activity.getWindow()
                .getAttributes();
        lp.alpha = f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The popups are shown or hidden before the base adapter switches mode, so they appear along
     * with the checkboxes.
     */
    @Override
    public void setCheckboxMode(boolean checkBoxMode) {
        if(checkBoxMode){
            showHeaderAndBootomPopwindow();
        }else{
            dismissHeaderAndBootomPopwindow();
        }
        super.setCheckboxMode(checkBoxMode);
    }
}
