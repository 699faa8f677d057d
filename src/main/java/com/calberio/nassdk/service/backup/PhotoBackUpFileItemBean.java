/*
 * Pairs a local album folder with a device folder over SMB and finds the local image, media and
 * audio files missing on the device, matched by name only. The pending list is cached until
 * refresh clears it.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.utils.FileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoBackUpFileItemBean implements Serializable {
    FileType[] fileTypeFilter = {FileType.IMG_FILE, FileType.MEDIA_FILE, FileType.AUDIO_FILE};
    /**
     * Read once at construction; the constructor uses its host, so a device must be selected
     * before any bean is built.
     */
    NasDevice currentDevice = SingletonSetting.getInstance().getCurrentDevice();
    FileItem localFileItem;
    FileItem deviceFileItem;

    /**
     * Adds a separator only when missing: base /backup or /backup/ with folder Camera both give
     * /backup/Camera/.
     */
    public PhotoBackUpFileItemBean(FileItem localFileItem, String deviceBasePath) {
        this.localFileItem = localFileItem;
        if (deviceBasePath.endsWith("/")) {
            deviceFileItem = new SMBFileItem(deviceBasePath + localFileItem.getName() + "/", currentDevice.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());
        } else {
            deviceFileItem = new SMBFileItem(deviceBasePath + "/" + localFileItem.getName() + "/", currentDevice.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());

        }
    }
    public List<FileItem> incresedFileItem = new ArrayList<>();

    /**
     * A non-empty cache is returned as is until refresh. If the device folder is missing, all
     * filtered local files are returned and the cache stays empty.
     */
    public synchronized List<FileItem> getLocalIncreasedFileItems() {
        if (!incresedFileItem.isEmpty()) {
            return incresedFileItem;
        }
        List<FileItem> localListFiles = this.localFileItem.listFiles(fileTypeFilter);
        if (!deviceFileItem.exist()) {
            return localListFiles;
        }
        List<FileItem> deviceListFiles = deviceFileItem.listFiles(fileTypeFilter);
        android.util.Log.i("backup", "localListFiles size -> " + localListFiles.size());
        android.util.Log.i("backup", "deviceListFiles size -> " + deviceListFiles.size());
        // Local a.jpg, b.jpg and c.jpg against device a.jpg leave b.jpg and c.jpg pending.
        for (int i = 0; i < localListFiles.size(); i++) {
            boolean isFound = false;
            FileItem localFileItem = localListFiles.get(i);
            for (int j = 0; j < deviceListFiles.size(); j++) {
                if (localFileItem.getName().equals(deviceListFiles.get(j).getName())) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                incresedFileItem.add(localFileItem);
            }
        }
        android.util.Log.i("backup", "incresedFileItem size -> " + incresedFileItem.size());

        return incresedFileItem;
    }
    public synchronized List<FileItem> getLocalFileItems() {
        return localFileItem.listFiles(fileTypeFilter);

    }
    public synchronized List<FileItem> getDeviceFileItems() {
        return deviceFileItem.listFiles(fileTypeFilter);
    }

    public FileItem getLocalFileItem() {
        return localFileItem;
    }

    public FileItem getDeviceFileItem() {
        return deviceFileItem;
    }

    /**
     * Empties the cache and calls listFiles(false) on the local folder, and on the device folder
     * only if it exists.
     */
    public synchronized void refresh(){
        incresedFileItem.clear();
        localFileItem.listFiles(false);
        if (deviceFileItem.exist()){
            deviceFileItem.listFiles(false);
        }
    }
}
