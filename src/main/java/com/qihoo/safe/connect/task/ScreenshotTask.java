package com.qihoo.safe.connect.task;

/**
 * Per-device state of a screenshot request, also the body of a screenshot message (JsonHelper):
 * label is the image path on the server, note a local note, startTime when the request was sent.
 */
public class ScreenshotTask extends TaskResult {
    public String label = "";
    public String note = "";
    public long startTime = 0L;

    public ScreenshotTask(BaseTaskFunc.TaskType type) {
        super(type);
    }
}
