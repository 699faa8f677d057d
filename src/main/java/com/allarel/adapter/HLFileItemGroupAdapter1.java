/*
 * Builds an album list from the device's image store, where each album is a folder holding at
 * least one picture. A cell shows the folder name, the picture count and the folder's first
 * picture as its cover. The constructor starts scanPics, which queries the media store on a worker
 * thread sorted by modification date and hands each image path to the main thread. There the path
 * is filed under its parent folder in picsMap, and the folder is added to the list when first
 * seen. getCoustomView reads picsMap for the count and cover, and a tap on a cover opens the image
 * screen for that album.
 */
package com.allarel.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.ShowImageActivity;
import com.allarel.activity.UploadActivity;
import com.allarel.view.MyImageView;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 图片文件夹显示适配器
 */
public class HLFileItemGroupAdapter1 extends HLBaseFileItemAdapter {


    private Point mPoint = new Point(0, 0);
    PlayService playService;
    /**
     * Maps each album folder to its pictures in scan order; every list is created holding one
     * picture, so get(0) in getCoustomView always finds a cover.
     */
    private Map<FileItem, List<FileItem>> picsMap = new HashMap<>();
    /**
     * The constructor casts the given context to this type, so the adapter can only be built from
     * that activity; its file item is sent along when an album opens.
     */
    private UploadActivity context1;
    public HLFileItemGroupAdapter1(FileItem rootFileItem, Context context) {
        super(context);
        context1 = (UploadActivity) context;
        playService=PlayServiceImpl.getInstance();
        scanPics();
        // Tapping an album opens a new screen instead of selecting it, so checkbox mode starts
        // off.
        setCheckboxMode(false);
    }
    /**
     * 截取文件的父路径
     * @param path
     * @return
     */
    private String getParentPath(String path) {
        // Example: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM", and "/sdcard/DCIM/" first loses its
        // trailing slash and gives "/sdcard". The path needs at least one slash, since the result
        // of lastIndexOf is used directly as the substring end.
        String parentPath = path;
        if (parentPath.endsWith("/")) {
            parentPath = parentPath.substring(0, parentPath.length() - 1);//去掉末尾的 /
        }
        //截取完整路径的父目录路径
        int endPoint = parentPath.lastIndexOf("/");
        return parentPath.substring(0, endPoint);
    }

    /**
     * 扫描系统图片
     */
    private void scanPics() {
        // The scan runs only while the list is empty, so a list that is already filled is not
        // scanned again.
        if (getList().isEmpty()) {
            ThreadManager.exec(new Runnable() {

                @Override
                public void run() {

                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    ContentResolver mContentResolver = context.
                            getContentResolver();
                    String sql = "mime_type=? or ";
                    sql += "mime_type=? or ";
                    sql += "mime_type=? or ";
                    sql += "mime_type=? or ";
                    sql += "mime_type=? or ";
                    sql += "mime_type=? or ";
                    sql += "mime_type=? ";
                    String[] whereArgs = {"image/jpeg", "image/png", "image/bmp", "image/gif", "image/x-icon", "image/tiff", "image/x-xbitmap"};
                    //按照修改时间排序
                    Cursor mCursor = mContentResolver.query(mImageUri, null,
                            null, null, MediaStore.Images.Media.DATE_MODIFIED);

                    // A null cursor ends the scan with no albums added.
                    if (mCursor == null) {
                        return;
                    }
                    // The albums are grouped on the main thread, which reads the list and the map
                    // while it draws.
                    //遍历查询结果
                    while (mCursor.moveToNext()) {
                        //获取完整的图片路径
                        final String path = mCursor.
                                getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Each row is posted separately, so albums and counts grow one picture at
                        // a time while the scan runs.
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                String parentPath = getParentPath(path);
                                boolean isFinded = false;
                                //生成图片父目录
                                FileItem parentItem = new LocalFileItem(parentPath);
                                //生成图片文件
                                FileItem localFileItem = new LocalFileItem(path);
                                //遍历父级目录
                                for (FileItem parentItem1 : picsMap.keySet()) {
                                    // Each picture is matched by equals against a new item for its
                                    // parent path, with a linear search over the map's keys.
                                    if (parentItem1.equals(parentItem)) {
                                        isFinded = true;
                                        //将图片添加到父级目录（相册）
                                        picsMap.get(parentItem1).add(localFileItem);
                                        break;
                                    }
                                }
                                //没有找到父级目录（相册），新增一个相册
                                if (!isFinded) {
                                    List<FileItem> chileList = new ArrayList<>();
                                    chileList.add(localFileItem);
                                    // The album goes into the map before addList, so by the time
                                    // its cell is drawn getCoustomView finds its picture list.
                                    picsMap.put(parentItem, chileList);
                                    addList(parentItem);
                                }
                            }
                        });
                    }
                    // The cursor is closed on the worker after the last row is posted; the posted
                    // tasks capture only the path string.
                    mCursor.close();
                }
            });
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {

        final FileItem fileItem = (FileItem) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.grid_group_item, null);
            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.group_image);
            viewHolder.checkBoxView = (CheckBox) convertView.findViewById(R.id.child_checkbox);
            viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tv_pic_name);
            /**
             * 监听图片的宽高
             */
            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            // Covers load asynchronously, so a recycled cell is reset first to keep the old cover
            // from showing until the new one arrives.
            viewHolder = (ViewHolder) convertView.getTag();
            /**
             * 由于我们是异步加载图片,有可能文件夹里面的图片总数和第一张图片没有加载完全
             * ,应该从新置空一下
             */
            viewHolder.mImageView.setImageResource(R.mipmap.ic_picture_load);
        }
        /**
         * 文件夹名字和图片数量的动态显示
         */
        viewHolder.mTextViewName.setText(fileItem.getName() + "(" +
                Integer.toString(picsMap.get(fileItem).size()) + ")");

		// The album's first picture in scan order, the oldest by modification date, serves as its
		// cover.
		playService.getImagePreview(context,picsMap.get(fileItem).get(0),viewHolder.mImageView);
        viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChildPicImagePopWindow();
            }

            /**
             * 打开相册图片列表页面
             */
            private void showChildPicImagePopWindow() {
                List<FileItem> subList = picsMap.get(fileItem);
                Intent mIntent = new Intent(context, ShowImageActivity.class);
               
                // Both values go through ParamsCached, and only the returned string keys travel in
                // the intent: "data" for the album's pictures and "key" for the upload screen's
                // file item.
                String putPrams = ParamsCached.putPrams(subList);
                String key = ParamsCached.putPrams(context1.getFileItem());
                mIntent.putExtra("key", key);
                mIntent.putExtra("data", putPrams);
                context.startActivity(mIntent);

            }
        });
        return convertView;
    }

    /**
     * Kept in each cell's view tag so that recycled cells skip the findViewById lookups.
     */
    public static class ViewHolder {
        public MyImageView mImageView;
        public CheckBox checkBoxView;
        public TextView mTextViewName;
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        // Expects a view built by getCoustomView, whose tag holds this adapter's ViewHolder.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        return viewHolder.checkBoxView;
    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        // The item is cached in ParamsCached, and the contact screen receives only its key under
        // "fileItem".
        String key = ParamsCached.putPrams(contactFileItem);
        Intent it = new Intent(context, ContactActivity.class);
        it.putExtra("fileItem", key);
        return it;
    }
}
