/*
 * Binds each FileItem row by writing the item's name into the item_tv text view, through
 * CommonAdapter's convert hook.
 */
package com.allarel.view;

import android.content.Context;

import com.allarel.R;
import com.calberio.nassdk.file.FileItem;

import java.util.List;

public class DataAdapter extends CommonAdapter<FileItem> {
    public DataAdapter(
            Context context,
            List<FileItem> datas,
            int mLayoutId) {
        super(context, datas, mLayoutId);
    }

    @Override
    public void convert(
            FileItem f,
            ViewHolder viewHolder) {
        viewHolder.setText(R.id.item_tv, f.getName());
    }
}
