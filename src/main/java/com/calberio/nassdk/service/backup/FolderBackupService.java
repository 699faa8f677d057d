/*
 * Contract for a folder backup service: managing source folders and their source-to-destination
 * mappings, the destination folder, the auto-backup flag, saved configuration, and starting or
 * stopping a backup.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.file.FileItem;

import java.util.List;

public interface FolderBackupService {
	void removeAll(List<FileItem> fileItems);

	void remove(FileItem fileItem);

	void addAll(List<FileItem> fileItems) throws NullPointerException;

	void add(FileItem fileItems) throws NullPointerException;

	List<BackupFolderMapping> getBackupFolders();

	void setBackupMapping(List<BackupFolderMapping> mappings);

	void addAllBackupMapping(List<BackupFolderMapping> mappings) throws NullPointerException;

	void addBackupMapping(BackupFolderMapping mappings) throws NullPointerException;

	/**
	 * 获取备份文件夹
	 * 
	 * @return 备份文件夹
	 */
	FileItem getDestFolder();

	/**
	 * 设置备份文件夹
	 * 
	 * @param destFolder
	 */
	void setDestFolder(FileItem destFolder) throws NullPointerException;

	/**
	 * 设置自动备份状态
	 * 
	 * @param auto
	 */
	void setAutoBackup(boolean auto);

	/**
	 * 获取自动备份状态
	 */
	boolean isAutoBackup();

	/**
	 * 加载备份配置
	 */
	void load();

	/**
	 * 写入备份配置
	 */
	void save();

	/**
	 * 备份操作
	 */
	void bakcup();

	/**
	 * 停止备份操作
	 */
	boolean stop();

	/**
	 * Permission and folder checks that callers can make before starting a backup.
	 */
	boolean hasStoragePermission();

	boolean hasBackupFolderSetted();

}
