/*
 * Captures a Task as a Serializable record of its type, state, total and transferred sizes, and
 * two paths. The paths are taken from the task's source and destination items according to the
 * transfer direction.
 */
package com.calberio.nassdk.task;

import java.io.Serializable;

public class SaveTaskBean implements Serializable {
    TaskType taskType;
    String LocalFilePath;
    String SmbFilePath;
    TaskState taskState;
    long totalSize;
    long transferSize;

    public SaveTaskBean(Task task) {
        setTaskType(task.getType());
        // A download reads from SMB into a local file, so the source path is the SMB path. An
        // upload is the reverse. Every other type, such as TASK_TYPE_SMB_COPY, matches no case and
        // leaves both paths null.
        switch (task.getType()) {
            case TASK_TYPE_SMB_DOWNLOAD:
                setLocalFilePath(task.getDestFileItem().getPath());
                setSmbFilePath(task.getSrcFileItem().getPath());
                break;
            case TASK_TYPE_SMB_UPLOAD:
                setSmbFilePath(task.getDestFileItem().getPath());
                setLocalFilePath(task.getSrcFileItem().getPath());
                break;

        }
        // The state and sizes are copied as they are at construction time, so a running task is
        // saved with its partial transferSize.
        setTaskState(task.getTaskState());
        setTotalSize(task.getTotalSize());
        setTransferSize(task.getTransferSize());
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public String getLocalFilePath() {
        return LocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        LocalFilePath = localFilePath;
    }

    public String getSmbFilePath() {
        return SmbFilePath;
    }

    public void setSmbFilePath(String smbFilePath) {
        SmbFilePath = smbFilePath;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }
}
