package com.allarel.adapter;

import android.widget.CheckBox;

import com.allarel.view.MyImageView;

/**
 * Holds the row holder of the picture grid (HLFileItemChildAdapter keeps it as each cell's tag).
 */
public class ChildAdapter {

    public static class ViewHolder {
        public MyImageView mImageView;
        public CheckBox mCheckBox;
    }
}
