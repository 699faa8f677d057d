/*
 * Adds a select-mode header popup to the file list adapter, showing how many items are checked out
 * of the total, with cancel and select-all controls. The superclass creates the header through
 * initHeader only when a parent view is supplied. After that, every override that changes the
 * checked set calls updateHeaderPopwindow so the header's counts follow the selection. Showing the
 * popups and entering checkbox mode both refresh the header as well.
 */
package com.calberio.nassdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calberio.nassdk.R;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.view.FileEditHeaderPopwindow;

import java.util.Collection;
import java.util.List;

public abstract class HLBaseFileItemCoutomBottomAdapter extends HLBaseFileItemCustomHeaderAndBottomAdapter {

    /**
     * Called by the superclass constructor before this class's constructor body runs, so it may
     * use only inherited fields such as context; the popup spans the full width and is 50dp high.
     */
    @Override
    public PopupWindow initHeader() {
        final View header_root=View.inflate(context ,R.layout.file_edit_header,null);
        checkModeHeaderPopWindow=new FileEditHeaderPopwindow(header_root, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context,50.0F));
        ((FileEditHeaderPopwindow)checkModeHeaderPopWindow).getLlCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving checkbox mode through the superclass also dismisses both the header and
                // the bottom popup.
                HLBaseFileItemCoutomBottomAdapter.this.setCheckboxMode(false);
            }
        });

        // Toggles between selecting and deselecting all items
        ((FileEditHeaderPopwindow)checkModeHeaderPopWindow).getLlSelect().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelectAll()){
                    setCheckSelectAll();
                }else{
                    setCheckSelectUnAll();
                }
            }
        });
        return checkModeHeaderPopWindow;

    }

    /**
     * Replaces the default cancel behaviour that leaves checkbox mode; needs a header built
     * through a parentView constructor, otherwise the null window causes a NullPointerException.
     */
    public void setCancelOnClickListener(View.OnClickListener onClickListener){
        ((FileEditHeaderPopwindow)checkModeHeaderPopWindow).getLlCancel().setOnClickListener(onClickListener);
    }


    /**
     * The refresh comes after showing, so a header opened again shows the current selection rather
     * than stale counts.
     */
    @Override
    public void showHeaderAndBootomPopwindow() {
        super.showHeaderAndBootomPopwindow();
        updateHeaderPopwindow();
    }

    /**
     * Does nothing when no header was built; with 3 of 10 items checked it passes 3 and 10, and
     * isSelectAll picks the select or deselect notice.
     */
    private void updateHeaderPopwindow() {
        if(checkModeHeaderPopWindow!=null){
            ((FileEditHeaderPopwindow)checkModeHeaderPopWindow).setSelectedCountAndAllCount(getCheckedList().size(),getCount());
            ((FileEditHeaderPopwindow)checkModeHeaderPopWindow).setSelectNotice(isSelectAll());
        }
    }

    /**
     * Passing a parentView makes the superclass build the header and bottom popups at
     * construction; constructors without one leave both windows null.
     */
    public HLBaseFileItemCoutomBottomAdapter(Context context, View parentView){
        super(context,parentView);
    }
    public HLBaseFileItemCoutomBottomAdapter(Context context){
        super(context);
    }
    public HLBaseFileItemCoutomBottomAdapter(List list, Context context, FileType fileType) {
        super(list, context, fileType);
    }
    public HLBaseFileItemCoutomBottomAdapter(List list, Context context) {
        super(list, context);
    }
    public HLBaseFileItemCoutomBottomAdapter(List list, Context context,View parentView) {
        super(list, context,parentView);
    }
    public HLBaseFileItemCoutomBottomAdapter(FileItem root, Context context, View parentView, FileType fileType){
        super(root, context, parentView, fileType);
    }

    public HLBaseFileItemCoutomBottomAdapter(FileItem root, Context context, FileType fileType) {
        super(root, context, fileType);
    }

    public HLBaseFileItemCoutomBottomAdapter(FileItem root, Context context) {
        super(root, context);
    }

    public HLBaseFileItemCoutomBottomAdapter(FileItem root, Context context, View parentView) {
        super(root, context,parentView);
    }

    /**
     * With this constructor no popups are built, since no parent view is given.
     */
    public HLBaseFileItemCoutomBottomAdapter(FileItem root, Context context, FileType fileType, boolean initData) {
        super(root, context,fileType,initData);
    }


    /**
     * The popups are shown before the superclass applies the selection, so the header appears at
     * once.
     */
    @Override
    public void setCheckboxModeWithObj(Object obj) {
        showHeaderAndBootomPopwindow();
        super.setCheckboxModeWithObj(obj);
    }

    /**
     * Each override below lets the superclass change the checked set first and then refreshes the
     * header, so the counts it reads are current.
     */
    @Override
    public void setCheckedList(List checkedList) {
        super.setCheckedList(checkedList);
        updateHeaderPopwindow();
    }

    /**
     * Clearing every check drops the header count to zero and switches the notice back to
     * select-all.
     */
    @Override
    public void setCheckSelectUnAll() {
        super.setCheckSelectUnAll();
        updateHeaderPopwindow();
    }

    @Override
    public void addCheckedItem(Object item) {
        super.addCheckedItem(item);
        updateHeaderPopwindow();
    }

    @Override
    public void addAllCheckedItem(Collection items) {
        super.addAllCheckedItem(items);
        updateHeaderPopwindow();
    }

    @Override
    public void removeCheckedItem(Object item) {
        super.removeCheckedItem(item);
        updateHeaderPopwindow();
    }

    /**
     * Like the single-item removals, the bulk removal refreshes the header only once, after all
     * items are gone.
     */
    @Override
    public void removeAllCheckedItem(Collection items) {
        super.removeAllCheckedItem(items);
        updateHeaderPopwindow();
    }
}
