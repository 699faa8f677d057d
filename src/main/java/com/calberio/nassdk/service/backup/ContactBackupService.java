/*
 * Contract for a contact backup service that is generic over the contact type: scanning device
 * contacts, reading the cloud backup, running or automating backups, and setting the cloud folder.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.file.FileItem;

import java.util.List;

public interface ContactBackupService <T>{
	/**
	 * 获取本地全部联系人
	 */
	List<T> scanAllContact();
	
	/**
	 * 查看是否有联系人读取权限
	 */
	boolean hasPersiomiss();
	/**
	 * 获取云端联系人
	 */
	List<T> getCloudAllContact();
	
	/**
	 * 备份联系人
	 */
	void backup();
	
	/**
	 * 设置自动备份
	 */
	void setAutoBackup(boolean auto);
	
	/**
	 * 获取联系人云端备份文件目录
	 */
	FileItem getDestFolder();
	/**
	 * 设置联系人云端备份文件目录
	 * @param fileItem 云端备份文件目录
	 */
	void setDestFolder(FileItem fileItem);
}
