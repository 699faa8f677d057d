package com.allarel.bean;

import com.calberio.nassdk.utils.FileType;

/**
 * A category entry: its name, icon and the file type it lists (null for all files).
 */
public class TextViewInfo {

    private String name;
    private int iconId;
    private FileType filetype;

    public void setName(String name) {
        this.name = name;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setFiletype(FileType filetype) {
        this.filetype = filetype;
    }
}
