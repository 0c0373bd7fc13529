package com.qihoo360.pushsdk.support;

/**
 * A unit of work run by a TaskQueue worker. An interruptible task is interrupted when the queue
 * stops; others are let finish.
 */
public abstract class Task implements Runnable {
    private volatile boolean interruptible;

    public void setInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    boolean isInterruptible() {
        return interruptible;
    }
}
