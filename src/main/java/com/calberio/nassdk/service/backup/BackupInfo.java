/*
 * Mutable status snapshot that a backup service fills in and passes to its observers: state,
 * current file, counts, percent progress, auto-backup flag and last backup time.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.file.FileItem;

public class BackupInfo {
	BackupStatus status = BackupStatus.IDLE;
	FileItem currentFileItem;
	/**
	 * In ContactBackupServiceImpl these hold device and cloud contact counts, except during a
	 * backup, when cloudCount counts contacts scanned so far.
	 */
	int srcCount = 0;
	int cloudCount = 0;
	int incresedCount = 0;
	/**
	 * Whole percent, computed as cloudCount * 100 / srcCount during a contact backup.
	 */
	int progress = 0;

	boolean  auto;
	
	String lastTime;

	public BackupStatus getStatus() {
		return status;
	}

	public void setStatus(BackupStatus status) {
		this.status = status;
	}

	public FileItem getCurrentFileItem() {
		return currentFileItem;
	}

	public void setCurrentFileItem(FileItem currentFileItem) {
		this.currentFileItem = currentFileItem;
	}

	public int getSrcCount() {
		return srcCount;
	}

	public void setSrcCount(int srcCount) {
		this.srcCount = srcCount;
	}

	public int getCloudCount() {
		return cloudCount;
	}

	public void setCloudCount(int cloudCount) {
		this.cloudCount = cloudCount;
	}

	public int getIncresedCount() {
		return incresedCount;
	}

	public void setIncresedCount(int incresedCount) {
		this.incresedCount = incresedCount;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}


}
