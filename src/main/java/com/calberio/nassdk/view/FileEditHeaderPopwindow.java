/*
 * Header bar shown while files are being selected, with a "selected/total" counter and select-all
 * and cancel rows. Both counts are kept in fields, so a setter that changes one count still
 * redraws the text with the other's last value. The select-all label is toggled through
 * setSelectNotice, and the caller wires clicks on the rows it gets from the getters.
 */
package com.calberio.nassdk.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.nassdk.R;

public class FileEditHeaderPopwindow extends PopupWindow {
    private TextView tvSelectAndAllCount;
    private LinearLayout llSelect;
    private LinearLayout llCancel;
    private int allCount = 0;
    private int selectedCount = 0;
    private TextView tvSelect;

    public FileEditHeaderPopwindow(View contentView, int width, int height) {
        super(contentView, width, height);
        initView(contentView);
    }

    private void initView(View rootView) {
        tvSelectAndAllCount = rootView.findViewById(R.id.tv_number);
        llSelect = rootView.findViewById(R.id.ll_all);
        tvSelect = rootView.findViewById(R.id.tv_all);
        llCancel = rootView.findViewById(R.id.ll_cancel);
    }

    /**
     * The counter text is written only by these setters, so it keeps its layout text until one is
     * called; for example, with selectedCount at 3, setAllCount(10) shows "3/10".
     */
    public void setAllCount(int allCount) {
        this.allCount = allCount;
        tvSelectAndAllCount.setText(selectedCount + "/" + this.allCount);
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        tvSelectAndAllCount.setText(this.selectedCount + "/" + this.allCount);
    }
    public void setSelectedCountAndAllCount(int selectedCount, int allCount) {
        this.allCount = allCount;
        this.selectedCount = selectedCount;
        tvSelectAndAllCount.setText(this.selectedCount + "/" + this.allCount);
    }

    /**
     * true shows the select_un_all label and false shows the select_all label.
     */
    public void setSelectNotice(boolean isSelectedAll) {
        if (isSelectedAll) {
            tvSelect.setText(R.string.select_un_all);
        } else {
            tvSelect.setText(R.string.select_all);
        }
    }

    public LinearLayout getLlSelect() {
        return llSelect;
    }

    public LinearLayout getLlCancel() {
        return llCancel;
    }
}
