/*
 * Transfer kinds; TaskSamba acts only on the two SMB upload and download values.
 */
package com.calberio.nassdk.task;

/**
 * 任务类型
 *
 */
public enum TaskType {
    //一共六种任务，上传、下载、拷贝操作
    TASK_TYPE_SMB_UPLOAD,
    TASK_TYPE_SMB_DOWNLOAD,
    TASK_TYPE_REMOTE_UPLOAD,
    TASK_TYPE_REMOTE_DOWNLOAD,
    TASK_TYPE_LOCAL_COPY,
    TASK_TYPE_SMB_COPY,
}
