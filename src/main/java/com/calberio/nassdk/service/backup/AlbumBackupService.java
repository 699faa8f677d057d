package com.calberio.nassdk.service.backup;

import java.util.List;

public interface AlbumBackupService extends FolderBackupService {

    /**
     * 设置 备份后是否删除原文件
     * @param delAfterBacked 是否删除原文件
     */
    void setDelAfterBacked(boolean delAfterBacked);

    /**
     * 是否 备份后删除原文件
     * @return 是否 备份后删除原文件
     */
    boolean isDelAfterBecked();

    /**
     * 摄像头拍摄文件夹
     * @return (摄像头拍摄文件夹, 云端目录名) 对
     */
    List<BackupFolderMapping> scanAlbums();

}
