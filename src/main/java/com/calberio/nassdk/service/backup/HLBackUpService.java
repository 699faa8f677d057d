/*
 * Contract for a photo backup service: callers set album beans or local folders and a device base
 * path, start or stop a backup with a callback, toggle auto backup and deletion after upload, and
 * read the local, cloud and pending counts.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.HlinkCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.HLBackup;

import java.util.List;

public interface HLBackUpService {
     /**
      * Name of the local file holding the saved album folder paths.
      */
     String BACKUP_PHOTO_SAVE_PATH = "HLink_Photo.configure";
    void setPhotoBackUpFileItemBean(List<PhotoBackUpFileItemBean> pb);
    void backUp(HlinkCallBack callBack);

    HLBackup.BackUpStatus getBackUpState();
    void setBackupCallBack(HlinkCallBack callBack);

    void setAutoBackUpToggle(boolean toggle);
    boolean getAutoBackUpToggle();
    boolean hasSettedBackupPaths();
    boolean getDeleteToggleState();
    int getIncreaseCount();
    int getLocalTotalCount();

    int getCloudCount();

    void setLocalBackUpFileItems(List<FileItem> fileItems);

    void setDeviceBackupBasePath(String basePath);
    void setDeleteToggleState(boolean toggle);
    String getDeviceBackupBasePath();

    List<FileItem> getLocalBackUpFileItems();
    List<PhotoBackUpFileItemBean> getPhotoBackUpFileItemBean();
    void stopBackUp();
}
