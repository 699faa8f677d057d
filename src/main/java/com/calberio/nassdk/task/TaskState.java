/*
 * Lifecycle states; TaskSamba starts at WAITING and ends at FINISH, PAUSE or ERROR.
 */
package com.calberio.nassdk.task;

/**
 * 任务状态
 *
 */
public enum TaskState {
    //任务状态 ：等待、执行、暂停、完成、任务失败
    TASK_STATE_WAITING,
    TASK_STATE_RUNNING,
    TASK_STATE_PAUSE,
    TASK_STATE_FINISH,
    TASK_STATE_ERROR,
}
