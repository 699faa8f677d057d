package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.HLBackup;

/**
 * Plain holder for backup progress. Setters do not check values, so the 0 to 100 range of progress
 * and the consistency of the counts are left to the caller.
 */
public class BackUpProgressBean {
    /**
     * is auto backup?
     */
    private boolean isAutoBckUp;

    /**
     * back status
     */
    private HLBackup.BackUpStatus status;

    /**
     * current file item
     */
    private FileItem currentFileItem;

    /**
     * progress(0 - 100)
     */
    private int progress;

    /**
     * the number of file who need be backed up to cloud.
     */
    private int totalCount;

    /**
     * the number of the current phone album
     */
    private int localCount;

    /**
     * the number of the cloud file
     */
    private int cloudCount;

    /**
     * the number of the need one-time backup locally
     */
    private int newsCount;

    public boolean isAutoBckUp() {
        return isAutoBckUp;
    }

    public void setAutoBckUp(boolean autoBckUp) {
        isAutoBckUp = autoBckUp;
    }

    public HLBackup.BackUpStatus getStatus() {
        return status;
    }

    public void setStatus(HLBackup.BackUpStatus status) {
        this.status = status;
    }

    public FileItem getCurrentFileItem() {
        return currentFileItem;
    }

    public void setCurrentFileItem(FileItem currentFileItem) {
        this.currentFileItem = currentFileItem;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getLocalCount() {
        return localCount;
    }

    public void setLocalCount(int localCount) {
        this.localCount = localCount;
    }

    public int getCloudCount() {
        return cloudCount;
    }

    public void setCloudCount(int cloudCount) {
        this.cloudCount = cloudCount;
    }

    public int getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(int newsCount) {
        this.newsCount = newsCount;
    }

}
