package com.calberio.nassdk.file;

import com.calberio.nassdk.utils.FileType;

/**
 * One entry of a folder listing from FileSystemService: name, full path and type.
 */
public class NasFile {

    private String name;
    private String path;
    private FileType fileType;

    public NasFile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * DIR for a folder, the suffix type for a file, null for an entry that is neither.
     */
    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }
}
