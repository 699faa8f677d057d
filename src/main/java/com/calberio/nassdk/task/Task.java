/*
 * Abstract base for transfer tasks that keeps an id, type, state and byte counts, and reports
 * progress through java.util.Observable. Each notifyObservers call first refreshes one shared
 * TaskInfo from the subclass getters, then pushes it to the observer. addObserver keeps at most
 * one observer and sends it the current TaskInfo at once. Subclasses supply the transfer itself
 * (run, startTask, pause, delete, remove) and the getters that feed TaskInfo.
 */
package com.calberio.nassdk.task;

import com.calberio.nassdk.callback.TaskCallBack;
import com.calberio.nassdk.file.FileItem;

import java.util.Observable;
import java.util.Observer;

public abstract class Task extends Observable {
    /**
     * Tasks start as waiting. The full constructor overwrites this with its state argument.
     */
    TaskState state = TaskState.TASK_STATE_WAITING;
    TaskCallBack taskCallBack;
    long taskld;
    TaskType type;
    long totalSize;
    long transferSize;

    /**
     * A single TaskInfo instance is reused for every notification, so observers always receive the
     * same object with its fields overwritten.
     */
    TaskInfo taskInfo = new TaskInfo();

    public class TaskInfo {
        TaskState state;
        int progress;
        long totalSize;
        long transferSize;

        FileItem srcFileItem;
        FileItem destFileItem;

        public TaskState getState() {
            return state;
        }

        public void setState(TaskState state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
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

        /**
         * Progress is recomputed here only when a positive total is already set. Example:
         * totalSize 2048 and transferSize 512 give 512*100/2048 = 25. With a total of 0 the old
         * progress value stays.
         */
        public void setTransferSize(long transferSize) {
            this.transferSize = transferSize;
            if (totalSize > 0) {
                setProgress((int) (transferSize * 100 / totalSize));
            }
        }

        public FileItem getSrcFileItem() {
            return srcFileItem;
        }

        public void setSrcFileItem(FileItem srcFileItem) {
            this.srcFileItem = srcFileItem;
        }

        public FileItem getDestFileItem() {
            return destFileItem;
        }

        public void setDestFileItem(FileItem destFileItem) {
            this.destFileItem = destFileItem;
        }
    }

    public void setTcb(TaskCallBack callback) {
        taskCallBack = callback;
    }

    /**
     * taskCallBack is not set here. It stays null until setTcb is called.
     */
    public Task(long taskld, TaskType type, long totalSize,
                long transferSize, TaskState state, FileItem srcFileItem,
                FileItem destFileItem) {
        super();
        this.taskld = taskld;
        this.type = type;
        this.totalSize = totalSize;
        this.transferSize = transferSize;
        this.state = state;
    }

    public Task() {
    }

    @Override
    public String toString() {
        return "Task [taskld=" + taskld + ", type=" + type + ", totalSize="
                + totalSize + ", transferSize=" + transferSize + ", state="
                + state + "]";
    }

    public long getTaskld() {
        return taskld;
    }

    public void setTaskld(long taskld) {
        this.taskld = taskld;
    }

    public TaskState getTaskState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }

    public abstract boolean pause();

    public abstract TaskType getType();

    public abstract TaskState getStatus();

    public abstract long getTotalSize();

    public abstract long getTransferSize();

    public abstract int getProgress();

    public abstract FileItem getSrcFileItem();

    public abstract FileItem getDestFileItem();

    public abstract String getTransferName();

    public abstract void run();

    public abstract boolean startTask(boolean needWaitCallback);

    public abstract boolean delete();

    public abstract void remove();

    @Override
    public void addObserver(Observer o) {
        // An earlier observer is dropped, so only the newest one receives updates. It is sent the
        // current state immediately rather than waiting for the next transfer step.
        if (countObservers() > 0) {
            deleteObservers();
        }
        super.addObserver(o);
        notifyObservers(taskInfo);
    }

    @Override
    public void notifyObservers(Object arg) {
        // The total must be set before the transfer size, because setTransferSize computes
        // progress from the total stored at that moment.
        taskInfo.setState(getStatus());
        taskInfo.setTotalSize(getTotalSize());
        taskInfo.setTransferSize(getTransferSize());
        // Observable delivers nothing unless the changed flag is set, and it clears the flag after
        // each delivery, so it is set again on every call.
        setChanged();
        super.notifyObservers(arg);
    }

    /**
     * Both SMB and remote download types count as downloads. isUploadTask follows the same pattern
     * for uploads.
     */
    public boolean isDownloadTask() {
        return getType() == TaskType.TASK_TYPE_SMB_DOWNLOAD ||
                getType() == TaskType.TASK_TYPE_REMOTE_DOWNLOAD;

    }

    public boolean isUploadTask() {
        return getType() == TaskType.TASK_TYPE_SMB_UPLOAD ||
                getType() == TaskType.TASK_TYPE_REMOTE_UPLOAD;
    }

    public boolean isSmbToSmbTask() {
        return getType() == TaskType.TASK_TYPE_SMB_COPY;
    }

    /**
     * Two tasks match only when their taskld values are equal. A null argument throws
     * NullPointerException.
     */
    public boolean equals(Task obj) {
        return obj.taskld == this.taskld;
    }

}
