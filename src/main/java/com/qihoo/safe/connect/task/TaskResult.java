/*
 * Holds one device's task state: task type, a result code and two volatile counters, of which
 * resetPendingCount zeroes pendingCount.
 */
package com.qihoo.safe.connect.task;

public class TaskResult {

    public BaseTaskFunc.TaskType taskType;
    public int resultCode = 0;
    public volatile int pendingCount = 0;
    public volatile int counter = 0;

    public TaskResult(BaseTaskFunc.TaskType type) {
        taskType = type;
    }

    public void resetPendingCount() {
        this.pendingCount = 0;
    }
}
