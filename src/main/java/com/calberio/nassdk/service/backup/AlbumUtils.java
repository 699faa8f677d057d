/*
 * Queries MediaStore for the paths of images and videos on external storage and turns them into a
 * list of distinct album folders. getImagesPath and getVideosPath read the DATA column sorted by
 * date_modified and drop repeated paths. getAlbumPath joins both lists and maps each path to its
 * parent folder through getParentPath, keeping the order in which folders are first seen.
 * scanAlbums wraps each folder in a LocalFileItem.
 */
package com.calberio.nassdk.service.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumUtils {
    public static List<String> getImagesPath(ContentResolver mContentResolve)
        throws NullPointerException {
        if (mContentResolve == null) {
            throw new NullPointerException();
        }
        long start = System.currentTimeMillis();
        System.out.println("backup scanPic and scanVideo statr time ->" + start);
        List<String> paths = new ArrayList<String>();
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns every column. A null cursor gives an empty list.
        Cursor mCursor = mContentResolve.query(mImageUri,
            null, null, null, "date_modified");
        if(mCursor == null){
            return paths;
        }
        while (mCursor.moveToNext()) {
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // contains on an ArrayList is a linear search, so this removal of repeats costs time
            // quadratic in the number of rows.
            if(!paths.contains(path)){
                paths.add(path);
            }
        }
        mCursor.close();
        System.out.println("backup scanPic and scanVideo end time ->" + (System.currentTimeMillis() - start));
        return paths;
    }

    public static List<String> getVideosPath(ContentResolver mContentResolver)
            throws NullPointerException {
        if (mContentResolver == null) {
            throw new NullPointerException();
        }
        List<String> paths = new ArrayList<String>();
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor mCursor = mContentResolver.query(mVideoUri,
                null, null, null, "date_modified");
        if(mCursor == null){
            return paths;
        }
        while (mCursor.moveToNext()){    
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
            if(!paths.contains(path)){
                paths.add(path);
            }
        }
        mCursor.close();
        return paths;
    }

    public static List<String> getAlbumPath(ContentResolver mContentResolver)
            throws NullPointerException {
        List<String> albumPaths = new ArrayList<String>();
        List<String> imagesPath = getImagesPath(mContentResolver);
        List<String> videosPath = getVideosPath(mContentResolver);
        // The videos are appended to the mutable list that getImagesPath built, so image folders
        // come first in the result.
        imagesPath.addAll(videosPath);

        for (String path : imagesPath) {
            String parentPath = getParentPath(path);
            if (!albumPaths.contains(parentPath)) {
                albumPaths.add(parentPath);
            }
        }
        return albumPaths;
    }

    public static List<FileItem> scanAlbums(ContentResolver mContentResolver) {
        List<String> imageAndVideoPath = getAlbumPath(mContentResolver);
        List<FileItem> albums = new ArrayList<FileItem>();
        for (String path : imageAndVideoPath) {
            albums.add(new LocalFileItem(path));
        }
        return albums;
    }

    /**
     * Unlike getAlbumPath, this keeps file paths rather than folders, and a path listed in both
     * queries appears twice.
     */
    public static List<String> getImageAndVideoPath(ContentResolver mContentResolver) {
        List<String> imagesPath = getImagesPath(mContentResolver);
        List<String> videosPath = getVideosPath(mContentResolver);
        imagesPath.addAll(videosPath);
        return imagesPath;
    }

    /**
     * One trailing slash is removed, then the path is cut at the last slash.
     * "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera" and "/sdcard/DCIM/" gives "/sdcard".
     * A path with no slash makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public static String getParentPath(String path) {
        String parentPath = path;
        if (path.endsWith("/")) {
            parentPath = path.substring(0, path.length() - 1);
        }
        int endPoint = parentPath.lastIndexOf("/");
        return parentPath.substring(0, endPoint);
    }
}
