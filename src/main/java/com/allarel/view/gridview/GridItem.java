package com.allarel.view.gridview;

import com.calberio.nassdk.file.FileItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One cell of the album grid: a file, the year and month it was last modified ("yyyy-MM", the
 * section key and header text) and the section number it was given.
 */
public class GridItem {

    private final FileItem fileItem;
    private final String time;
    private int section;

    /**
     * Reads the file's modification time once, here.
     */
    public GridItem(FileItem fileItem) {
        this.fileItem = fileItem;
        this.time = new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(new Date(fileItem.lastModified()));
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public String getTime() {
        return time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
