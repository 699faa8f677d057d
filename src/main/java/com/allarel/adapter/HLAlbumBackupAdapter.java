/*
 * Lists backup folder mappings as checkable rows, each showing the source folder's name, an image
 * preview and total and new item counts. Item counts are gathered on a ThreadManager thread and
 * posted to the UI thread. A row that has since been rebound to another mapping ignores the posted
 * result. A bottom popup built in initBottom holds the backup button. Every row bind restyles that
 * button according to whether anything is checked, so initBottom must run before rows are drawn or
 * a listener is set.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.view.MyImageView;
import com.calberio.nassdk.adapter.HLBaseFileItemCoutomBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.BackupFolderMapping;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.utils.ThreadManager;

import java.util.List;

/**
 * 相册备份适配器
 */

public class HLAlbumBackupAdapter extends HLBaseFileItemCoutomBottomAdapter {


    /**
     * Overwritten with the measured width and height of each row's image view.
     */
    private Point mPoint = new Point(0, 0);
    /**
     * Assigned only in initBottom. setonBackUpClickListener and getCoustomView both use it.
     */
    private TextView tvBackup;
    PlayService playService = PlayServiceImpl.getInstance();

    public HLAlbumBackupAdapter(Context context, List list, View parentViewForPopWindow) {
        super(list, context, parentViewForPopWindow);
        // The list always starts in checkbox mode.
        setCheckboxMode(true);
    }

    public void setonBackUpClickListener(View.OnClickListener onClickListener) {
        tvBackup.setOnClickListener(onClickListener);
    }


    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {
        final BackupFolderMapping mapping = (BackupFolderMapping) getItem(position);
        FileItem item = mapping.getSrcFolder();

        // holder1 is a final copy of the holder so the background and UI runnables can reach it.
        ViewHolder holder = null;
        final ViewHolder holder1;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.list_view_album_item, null);
            holder.mImageView = (MyImageView) convertView.findViewById(R.id.iv_icon);
            holder.checkBoxView = (CheckBox) convertView.findViewById(R.id.file_checkbox);
            holder.mNewsCount = (TextView) convertView.findViewById(R.id.tv_news);
            holder.mTotalsCount = (TextView) convertView.findViewById(R.id.tv_total);
            holder.mTextViewName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mDot = (ImageView) convertView.findViewById(R.id.iv_dot);
            // Attached once per inflated view. Recycled rows keep the listener they already have.
            holder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Resets a recycled row to the loading image so the previous folder's preview does not
            // stay visible.
            holder.mImageView.setImageResource(R.mipmap.ic_picture_load);
        }
        holder1 = holder;
        // Records which mapping the row shows now, for the stale check in the posted result.
        holder1.mapping = mapping;
        // Clears the new-count and the total while the counts load, so no numbers from the
        // previous mapping remain.
        holder1.mDot.setVisibility(View.GONE);
        holder1.mTextViewName.setText(item.getName());
        holder1.mTotalsCount.setText(R.string.loading);
        holder1.mNewsCount.setVisibility(View.GONE);
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                // Both lists are read off the UI thread. Only their sizes are carried back.
                final int total = mapping.getLocalItems().size();
                final int increased = mapping.getIncreasedItems().size();
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the row was rebound meanwhile. For example, a row
                        // showing mapping A, scrolled to mapping B before A's count returns,
                        // ignores A's numbers.
                        if (holder1.mapping != mapping) {
                            return;
                        }
                        // Shows the localized label followed by the number, for example the
                        // total_count label then 42.
                        holder1.mTotalsCount.setText(context.getResources().getString(R.string.total_count) + total);
                        holder1.mNewsCount.setText(context.getResources().getString(R.string.news_count) + increased);
                        holder1.mNewsCount.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // Only the first local item is tried for a preview, and only when it is an image file.
        // Otherwise the row keeps its loading image.
        List<FileItem> listFiles = mapping.getLocalItems();
        if (listFiles.size() > 0) {
            FileItem fileItem = listFiles.get(0);
            if (!fileItem.isDir() && fileItem.getFileType() == FileType.IMG_FILE) {
                playService.getImagePreview(context, fileItem, holder.mImageView);
            }
        }
        // Each row bind restyles the backup button: plain with black text when nothing is checked,
        // button style with white text otherwise.
        if (getCheckedList().isEmpty()) {
            tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square2));
            tvBackup.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square_button));
            tvBackup.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The label is reset only when nothing is checked. When something is checked, the text is
        // left as it is.
        if (getCheckedList().isEmpty()) {
            tvBackup.setText(context.getResources().getString(R.string.backup_the));
        }
        return convertView;
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        // Looks the checkbox up directly instead of through the ViewHolder tag.
        return (CheckBox) convertView.findViewById(R.id.file_checkbox);
    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        return null;
    }

    public static class ViewHolder {
        public MyImageView mImageView;
        public CheckBox checkBoxView;
        public TextView mNewsCount;
        public TextView mTotalsCount;
        public TextView mTextViewName;
        public ImageView mDot;
        public BackupFolderMapping mapping;
    }

    @Override
    public PopupWindow initBottom() {
        // Creates the bottom popup, full width and wrapping its content height, and keeps its
        // backup text view for later styling.
        View view = View.inflate(context, R.layout.file_bottom_coutom_layout, null);
        PopupWindow popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvBackup = (TextView) view.findViewById(R.id.tv_backup_pop);
        return popWindow;
    }
}
