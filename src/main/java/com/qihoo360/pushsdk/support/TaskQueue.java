/*
 * Worker threads share one blocking queue per start: add offers into it, each worker takes the
 * next task, and stop clears it and tells the workers to quit. All public methods synchronize on
 * the TaskQueue, so start, stop and add never see a half-built set, and a task added while stopped
 * is not kept.
 */
package com.qihoo360.pushsdk.support;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued tasks in order on a fixed number of worker threads. A long task (the receive loop)
 * holds one worker while the others keep sending. stop() drops the queued tasks and ends the
 * workers; start() makes a fresh set.
 */
public class TaskQueue {
    private final int size;
    private Worker[] workers;
    private LinkedBlockingQueue<Task> queue;

    public TaskQueue(int size) {
        this.size = size;
    }

    public synchronized void start() {
        if (workers != null) {
            return;
        }
        // A new queue per start means a worker from an earlier run, still finishing its task,
        // never takes work meant for the new set.
        queue = new LinkedBlockingQueue<Task>();
        workers = new Worker[size];
        for (int i = 0; i < size; i++) {
            workers[i] = new Worker(queue, i);
            workers[i].start();
        }
    }

    public synchronized void stop() {
        if (workers == null) {
            return;
        }
        // Clearing first leaves the workers nothing more to take, so each ends once its current
        // task returns.
        queue.clear();
        for (Worker worker : workers) {
            worker.quit();
        }
        workers = null;
        queue = null;
    }

    public synchronized boolean isRunning() {
        return workers != null;
    }

    public synchronized void add(Task task) {
        if (queue != null) {
            queue.offer(task);
        }
    }

    private static class Worker extends Thread {
        private final LinkedBlockingQueue<Task> queue;
        private volatile boolean quit;
        private volatile Task current;

        Worker(LinkedBlockingQueue<Task> queue, int index) {
            super("QPushTask-" + index);
            setDaemon(true);
            this.queue = queue;
        }

        /**
         * The flag is set before interrupting so a worker woken from take sees it and leaves the
         * loop; a worker busy with a non-interruptible task, or one stopping the queue from inside
         * its own task, is not interrupted.
         */
        void quit() {
            quit = true;
            Task task = current;
            if (this != Thread.currentThread() && (task == null || task.isInterruptible())) {
                interrupt();
            }
        }

        @Override
        public void run() {
            while (!quit) {
                try {
                    // take blocks until a task arrives; the second quit check skips a task taken
                    // just as stop ran.
                    current = queue.take();
                    if (!quit) {
                        current.run();
                    }
                } catch (InterruptedException e) {
                    // woken by quit()
                } catch (RuntimeException e) {
                    // A task's runtime exception is logged and the worker keeps looping, so one
                    // failing task does not shrink the pool.
                    Logger.exception("TaskQueue", "task exception", e);
                } finally {
                    // Clearing current lets a later quit see the worker as idle and interrupt it
                    // out of take.
                    current = null;
                }
            }
        }
    }
}
