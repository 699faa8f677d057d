/*
 * Holds the shared state of a runnable backup job: its status, the local, remote and increased
 * item counts, the last backup time and the manual and automatic start flags, which subclasses
 * fill in while they run and callers read back through the getters.
 */
package com.calberio.nassdk.file;

import com.calberio.nassdk.service.transfer.TransferService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 备份顶级父类
 *
 */
public abstract class Backup implements Runnable {
	boolean isStartBackup = false;
	long lastBackTime;
	HLBackup.BackUpStatus backupState = HLBackup.BackUpStatus.idle;
	int localCount;
	int remoteCount;
	int incresedCount;
	TransferService transferService;
	FileItem localFolderItem;
	FileItem remoteFolderItem;
	boolean autoBackup = false;

	public abstract FileItem getSrcFileItem();

	public abstract FileItem getRemoteFileItem();

	public void startBackup() {
		setbackupState(HLBackup.BackUpStatus.Running);
		if (!isStartBackup) {
			isStartBackup = true;
		} else {
			isStartBackup = true;
		}

		isStartBackup = true;
	}

	public long getLastBackTime() {
		// An unset time of zero reads as the current moment, so a job that has never backed up
		// shows the present time rather than the epoch.
		return lastBackTime == 0 ? System.currentTimeMillis() : lastBackTime;
	}

	public void setLastBackTime(long lastBackTime) {
		this.lastBackTime = lastBackTime;
	}

	void setbackupState(HLBackup.BackUpStatus backupState) {
		this.backupState = backupState;
	}

	public String getLastBackTime2String() {
		long time = getLastBackTime();
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置时间格式
		java.util.Date d1 = new Date(time);
		String t1 = dateformat1.format(d1);
		return t1;
	}

	/**
	 * 任务是否有正在备份
	 *
	 * @return true 有任务正在备份/备份异常
	 */
	boolean isTaskBusy() {
		// Only idle and Finished count as free; every other status, such as Prepare or Running,
		// reports the task as busy.
		return backupState != HLBackup.BackUpStatus.idle && backupState != HLBackup.BackUpStatus.Finished;
	}

	public int getLoaclCount() {
		return localCount;
	}

	public int getRemoteCount() {
		return remoteCount;
	}

	public HLBackup.BackUpStatus getbackupState() {
		return backupState;
	}

	public void setIncresedCount(int incresedCount) {
		this.incresedCount = incresedCount;
	}

	public int getIncresedCount() {
		// A negative count, as when the newest remote copy holds more entries than the device,
		// reads as zero.
		return incresedCount < 0 ? 0 : incresedCount;
	}

	public boolean isAutoBackup() {
		return autoBackup;
	}

	public void setAutoBackup(boolean autoBackup) {
		this.autoBackup = autoBackup;
	}

}
