/*
 * Binds FileItem rows for a file list. Each row shows the name and modification date, shows a
 * formatted size for files only, and has a dot that switches the list into checkbox mode with that
 * item when tapped. The base list adapter asks this class for the row view, the row's preview icon
 * and its check box. It also asks for the intent that opens the cut-to screen with the checked
 * files.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.CutToActivity;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

public class HLPhotoListViewFileListAdapter extends HLListViewAdapter {

    public HLPhotoListViewFileListAdapter(List<FileItem> list, Context context) {
        super(list, context);
    }

    public HLPhotoListViewFileListAdapter(List<FileItem> list, Context context, View parentViewforpopwindow) {
        super(list, context, parentViewforpopwindow);
    }

    public HLPhotoListViewFileListAdapter(FileItem rootFileItem, Context context) {
        super(rootFileItem, context);
    }
    public HLPhotoListViewFileListAdapter(FileItem rootFileItem, Context context, View parentViewforpopwindow) {
        super(rootFileItem, context, parentViewforpopwindow);
    }

    public HLPhotoListViewFileListAdapter(FileItem rootFileItem, Context context, FileType fileType) {
        super(rootFileItem, context, fileType);
    }

    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {
        final HLFileListHolder fileHolder;


        // Inflates the row once and caches its views in the tag; later calls reuse the cached
        // holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_item_file_list, null);
            fileHolder = new HLFileListHolder();
            fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            fileHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            fileHolder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
            fileHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            fileHolder.right_img = (ImageView) convertView.findViewById(R.id.right_img);

            fileHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
            convertView.setTag(fileHolder);
        } else {
            fileHolder = (HLFileListHolder) convertView.getTag();
        }

        final FileItem fileItem = (FileItem) getList().get(position);
        // The right-hand image is hidden on every row.
        fileHolder.right_img.setVisibility(View.GONE);
        // Folders show no size; files show getSize() formatted by Disk.convertFileSize.
        if (fileItem.isDir()) {
            fileHolder.fileSize.setVisibility(View.GONE);
        } else {
            fileHolder.fileSize.setVisibility(View.VISIBLE);
            String formatStr = Disk.convertFileSize(fileItem.getSize());
            fileHolder.fileSize.setText(formatStr);
        }
        fileHolder.fileDate.setText(transferLongToDate(fileItem.lastModified()));
        fileHolder.fileName.setText(fileItem.getName());

        // The dot shows only outside checkbox mode and when isHideDot is false. In the other two
        // cases it is hidden and keeps whatever click listener it already had.
        if (isCheckboxMode()) {
            fileHolder.ivDot.setVisibility(View.GONE);

        } else if (isHideDot) {
            fileHolder.ivDot.setVisibility(View.GONE);
        } else {
            fileHolder.ivDot.setVisibility(View.VISIBLE);
            fileHolder.ivDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the dot enters checkbox mode with this row's item.
                    setCheckboxModeWithObj(fileItem);

                }
            });
        }


        return convertView;
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        HLFileListHolder fileHolder;
        // Returns the row's icon view. When no view is passed in, it inflates a row whose holder
        // caches only the icon.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listview_item_file_list, null);
            fileHolder = new HLFileListHolder();
            fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(fileHolder);
        } else {
            fileHolder = (HLFileListHolder) convertView.getTag();
        }
        return fileHolder.fileIcon;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        // Looked up on each call instead of being cached in the holder, so convertView must not be
        // null here.
        return (CheckBox) convertView.findViewById(R.id.file_checkbox);
    }

    @Override
    public Intent getCutToActivityIntent() {
        Intent intent = new Intent(context, CutToActivity.class);
        // Copies the checked items into a new list and caches that list through ParamsCached. Only
        // the returned key is passed as the "checkList" extra, so CutToActivity reads the list
        // back from the cache.
        List<FileItem> cList = new ArrayList<>();
        cList.addAll(getCheckedList());
        String prams = ParamsCached.putPrams(cList);
        intent.putExtra("checkList", prams);
        return intent;
    }
}
