/*
 * Shows files and folders of a device album as list rows with name, date and, for files only, a
 * formatted size. Outside checkbox mode, a row can show a dot that switches the list into checkbox
 * mode with that row's item checked. getCutToActivityIntent does not place the checked items in
 * the intent. It registers them with ParamsCached and sends only the returned string to
 * CutToActivity. Every constructor forwards to HLListViewAdapter.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.CutToActivity;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.HLBackup;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

public class HLDevicePhotoAlbumListFileListAdapter extends HLListViewAdapter {


    public HLDevicePhotoAlbumListFileListAdapter(FileItem rootFileItem, Context context, FileType fileType) {
        super(rootFileItem, context, fileType);
    }

    public HLDevicePhotoAlbumListFileListAdapter(FileItem rootFileItem, Context context, View parentViewForPopWinodow) {
        super(rootFileItem, context, parentViewForPopWinodow);
    }

    public HLDevicePhotoAlbumListFileListAdapter(FileItem rootFileItem, Context context, View parentViewForPopwindow, HLBackup.BackUpStatus state) {
        // The backup status is not passed to the superclass. Only the item, context and popup
        // parent go on.
        super(rootFileItem, context, parentViewForPopwindow);
    }

    public HLDevicePhotoAlbumListFileListAdapter(List<FileItem> list, Context context) {
        super(list, context);
    }
    public HLDevicePhotoAlbumListFileListAdapter(List<FileItem> list, Context context, View parentViewForPopWinodow) {
        super(list, context, parentViewForPopWinodow);
    }

      @Override
    public View getCoustomView(int i, View convertView, ViewGroup viewGroup) {
        HLFileListHolder fileListHolder;
        // Inflates the row once and caches its six views in an HLFileListHolder tag. Recycled rows
        // reuse that tag.
        if (convertView == null) {
            convertView = View.inflate(context,R.layout.listview_item_file_list,null);
            fileListHolder = new HLFileListHolder();
            fileListHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            fileListHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            fileListHolder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
            fileListHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            fileListHolder.right_img = (ImageView) convertView.findViewById(R.id.right_img);
            fileListHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
            convertView.setTag(fileListHolder);
        } else {
            fileListHolder = (HLFileListHolder) convertView.getTag();
        }
       // The item is read after the holder is ready. The base list must hold FileItem objects at
       // this position.
       final FileItem fileItem = (FileItem) getList().get(i);
          // The right arrow is hidden on every row, including recycled ones.
          fileListHolder.right_img.setVisibility(View.GONE);
        // Folders hide the size field. Files show it, formatted by Disk.convertFileSize.
        if (fileItem.isDir()) {
            fileListHolder.fileSize.setVisibility(View.GONE);
        } else {
            fileListHolder.fileSize.setVisibility(View.VISIBLE);
            String formatStr = Disk.convertFileSize(fileItem.getSize());
            fileListHolder.fileSize.setText(formatStr);
        }
        // lastModified is turned into display text by the inherited transferLongToDate.
        fileListHolder.fileDate.setText(transferLongToDate(fileItem.lastModified()));
        fileListHolder.fileName.setText(fileItem.getName());
        // The dot is hidden in checkbox mode or when isHideDot is set. Otherwise it is shown, and
        // clicking it enters checkbox mode with this row's item.
        if(isCheckboxMode()){
            fileListHolder.ivDot.setVisibility(View.GONE);
        }else{
            if(isHideDot){
                fileListHolder.ivDot.setVisibility(View.GONE);
            }else{
                fileListHolder.ivDot.setVisibility(View.VISIBLE);
                // The listener is rebuilt on each bind, so a recycled row acts on the item it
                // shows now.
                fileListHolder.ivDot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCheckboxModeWithObj(fileItem);
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public Intent getCutToActivityIntent() {
        Intent intent = new Intent(context, CutToActivity.class);
        // Copies the checked items into a fresh list before handing them to ParamsCached.
        List<FileItem> cList = new ArrayList<FileItem>();
        cList.addAll(getCheckedList());
        // Stores the list through ParamsCached and keeps the returned string, which is put under
        // the "checkList" extra.
        String prams = ParamsCached.putPrams(cList);
        intent.putExtra("checkList",prams);
        return intent;
    }

}
