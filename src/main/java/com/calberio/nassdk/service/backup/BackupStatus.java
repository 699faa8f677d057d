package com.calberio.nassdk.service.backup;

/**
 * 备份状态
 *
 */
public enum BackupStatus {
	LOADING, // 加载数据
	SYNCING, // 正在统计文件数据
	IDLE, // 空闲
	BACKING, // 正在备份
	/**
	 * Turned back to IDLE when a new observer registers.
	 */
	COMPELETED, // 完成备份
	PAUSED, // 暂停
	STOPED, // 停止
	ERROR; // 错误
}
