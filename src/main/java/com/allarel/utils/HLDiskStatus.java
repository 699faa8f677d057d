/*
 * Holds a disk's name, path, local flag, and total and free byte counts. From these it derives
 * human-readable size strings and whole-number percentages. Every size string is produced by
 * convertFileSize, which uses decimal units.
 */
package com.allarel.utils;

public class HLDiskStatus {
    String name, path;

    boolean isLocalDisk;

    long totalSize;

    long freeSize;

    public boolean isLocalDisk() {
        return isLocalDisk;
    }

    public void setLocalDisk(boolean isLocalDisk) {
        this.isLocalDisk = isLocalDisk;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getTotalHumanSize() {
        return convertFileSize(totalSize);
    }

    public long getFreeSize() {
        return freeSize;
    }

    public String getFreeHumanSize() {
        return convertFileSize(freeSize);
    }

    public void setFreeSize(long freeSize) {
        // A free size of zero is stored as 1, so getFreeSize never returns 0 once this setter has
        // run. For example, setFreeSize(0) with a total of 1000 reports 999 bytes used.
        this.freeSize = freeSize == 0 ? 1 : freeSize;
    }

    public static String getHumanSize(long size) {
        return convertFileSize(size);
    }

    public String getUsedHumanSize() {
        return convertFileSize(getTotalSize() - getFreeSize());
    }

    /**
     * Multiplies before dividing and truncates to an int. For example, total 1000 and free 250
     * gives 750*100/1000 = 75. A total of zero or less returns 0 instead of dividing.
     */
    public int getUsedProgress() {
        if (totalSize > 0) {
            return (int) ((getTotalSize() - getFreeSize()) * 100 / totalSize);
        }
        return 0;
    }

    public int getFreeProgress() {
        if (totalSize > 0) {
            // Uses the raw freeSize field. Total 1000 and free 250 gives 25.
            return (int) ((freeSize) * 100 / totalSize);
        }
        return 0;
    }

    /**
     * 转换文件大小,判断单位是GB,MB,KB还是Bytes
     */
    public static String convertFileSize(long fileS) {
        String showFileSize = "0";
        // Units step by 1000, not 1024, and output has two decimals. For example, 1,500,000
        // reaches the mb branch and gives "1.50 MB", while 999 gives "999.00 B". Negative values
        // fall through to the bytes branch.
        long kb = 1000;
        long mb = kb * 1000;
        long gb = mb * 1000;

        if (fileS >= gb) {
            float f = (float) fileS / gb;
            showFileSize = String.format("%.2f GB", f);
        } else if (fileS >= mb) {
            float f = (float) fileS / mb;
            showFileSize = String.format(f > 100 ? "%.2f MB" : "%.2f MB", f);
        } else if (fileS >= kb) {
            float f = (float) fileS / kb;
            showFileSize = String.format(f > 100 ? "%.2f KB" : "%.2f KB", f);
        } else
            showFileSize = String.format("%.2f B", (float) fileS);
        return showFileSize;
    }
}
