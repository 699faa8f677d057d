/*
 * Category file list: every constructor forwards to HLListViewAdapter. The only override builds
 * the intent that opens CutToActivity for the checked items.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.allarel.activity.CutToActivity;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

public class HLFenLeiFileListViewAdapter extends HLListViewAdapter {

    public HLFenLeiFileListViewAdapter(FileItem rootFileItem, Context context, FileType fileType) {
        super(rootFileItem, context, fileType);
    }

    public HLFenLeiFileListViewAdapter(FileItem rootFileItem, Context context, View parentViewForPopwindow, FileType fileType) {
        super(rootFileItem, context, parentViewForPopwindow, fileType);
    }

    public HLFenLeiFileListViewAdapter(List<FileItem> list, Context context) {
        super(list, context);
    }

    public HLFenLeiFileListViewAdapter(FileItem rootFileItem, Context context) {
        super(rootFileItem,context);
    }

    @Override
    public Intent getCutToActivityIntent() {
        // The checked items are copied into a new list and passed through ParamsCached. Only the
        // returned string goes into the "checkList" extra, not the items themselves.
        Intent intent = new Intent(context, CutToActivity.class);
        List<FileItem> cList = new ArrayList<FileItem>();
        cList.addAll(getCheckedList());
        String prams = ParamsCached.putPrams(cList);
        intent.putExtra("checkList",prams);
        return intent;
    }



}
