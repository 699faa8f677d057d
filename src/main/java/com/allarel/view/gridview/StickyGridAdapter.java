/*
 * Feeds GridItem entries to a grid grouped under sticky headers: items sharing a section value
 * fall under one header, labelled with the item's time. Cells are inflated once, cached through a
 * ViewHolder tag and filled with a preview fetched by PlayServiceImpl. A click plays a media file
 * or starts the images-view intent over every image item. Checked items are unwrapped to FileItem
 * objects for the cut-to screen, and refresh passes the removal of items whose file no longer
 * exists to ThreadManager.exec.
 */
package com.allarel.view.gridview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.CutToActivity;
import com.allarel.view.MyImageView;
import com.allarel.view.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.callback.PlayCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

public class StickyGridAdapter extends HLBaseFileItemWithHeaderAndBottomAdapter implements StickyGridHeadersSimpleAdapter {

    private LayoutInflater mInflater;
    /**
     * Receives the size reported by a cell's image view when it is measured; all cells write to
     * this one Point, so it holds whichever measurement came last.
     */
    private Point mPoint = new Point(0, 0);
    public static class ViewHolder {
        public MyImageView mImageView;
        public CheckBox checkBox;
    }
    public static class HeaderViewHolder {
        public TextView mTextView;
    }
    public StickyGridAdapter(Context context,List<GridItem> list,View popWindowChildBottom) {
        super(list,context,popWindowChildBottom);
        mInflater =  LayoutInflater.from(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        GridItem gridItem = (GridItem) getItem(position);
        // A recycled header view already carries its holder in its tag, so inflation and the
        // findViewById lookup run only for new views.
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        mHeaderHolder.mTextView.setText(gridItem.getTime());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        GridItem gridItem = (GridItem) getItem(position);
        return gridItem.getSection();
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView,ViewGroup parent) {
        return null;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView,ViewGroup parent) {
        // convertView must be a cell created by getCoustomView, since only that method tags views
        // with a ViewHolder.
        ViewHolder mViewHolder  = (ViewHolder) convertView.getTag();
        return mViewHolder.checkBox;
    }

    @Override
    public View getCoustomView(int position, View convertView,ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_item, parent, false);
            mViewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.iv_item);
            mViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(mViewHolder);
            mViewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width_vide, int height_video) {
                    mPoint.set(width_vide, height_video);
                }
            });
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        GridItem gridItem = (GridItem) getItem(position);
        // Runs for both new and recycled views, so a reused cell is pointed at the preview of the
        // item now at this position.
        PlayServiceImpl.getInstance().getFileItemPreView(context,gridItem.getFileItem(),mViewHolder.mImageView);
        return  convertView;

    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        return null;
    }
    @Override
    public void setNomalConvertViewOnClickProcess(int position, View convertView, ViewGroup parent) {
        GridItem mGridItem = (GridItem) getItem(position);
        // Media files go straight to the play service with an empty completion callback; any other
        // type takes the image viewer branch.
        if (mGridItem.getFileItem().getFileType() == FileType.MEDIA_FILE) {
            PlayServiceImpl.getInstance().play(context, mGridItem.getFileItem(), new PlayCallBack() {
                @Override
                public void onFinished(Object obj) {

                }
            });
        } else {
            // Builds the viewer's list from every IMG_FILE item in the adapter, skipping other
            // types, and passes the clicked adapter position alongside it.
            List<FileItem> mImageItems = new ArrayList<FileItem>();
            for (int i = 0; i < getList().size(); i++) {
                GridItem item = (GridItem) getList().get(i);
                if (item.getFileItem().getFileType() == FileType.IMG_FILE) {
                    mImageItems.add(item.getFileItem());
                }
            }
            context.startActivity(getImagesViewIntent(mImageItems,position));
        }
    }

    @Override
    public List getCheckedList() {
        // The superclass returns checked GridItem wrappers; callers of this override get the
        // underlying FileItem objects in the same order.
        List<GridItem> checkedList = super.getCheckedList();
        List<FileItem> list = new ArrayList<FileItem>();
        for (int i = 0; i < checkedList.size(); i++) {
            GridItem gridItem = checkedList.get(i);
            list.add(gridItem.getFileItem());
        }
        return list;
    }

    @Override
    public void refresh() {

        // The existence checks run inside the Runnable given to ThreadManager.exec, and removals
        // are collected first so the list is not changed while it is iterated.
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                List<GridItem> list = getList();
                List<GridItem> delList = new ArrayList<GridItem>();
                for (GridItem item : list) {
                    if (!item.getFileItem().exist()) {
                        delList.add(item);
                    }
                }
                removeAllList(delList);
            }
        });

    }

    @Override
    public Intent getCutToActivityIntent() {
        // The checked files are not put into the intent directly: ParamsCached stores them and
        // returns a string, and only that string travels under the checkList extra.
        Intent mIntent = new Intent(context, CutToActivity.class);
        List<FileItem> cList = new ArrayList<FileItem>();
        cList.addAll(getCheckedList());
        String prams = ParamsCached.putPrams(cList);
        mIntent.putExtra("checkList", prams);
        return mIntent;
    }

}
