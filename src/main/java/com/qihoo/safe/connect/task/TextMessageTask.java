package com.qihoo.safe.connect.task;

/**
 * A text sent to a device and its sending state; the body of a LEAVE_NOTE_MSG (JsonHelper).
 */
public class TextMessageTask extends TaskResult {
    public String message = "";

    public TextMessageTask(BaseTaskFunc.TaskType type) {
        super(type);
    }
}
