/*
 * A Handler that runs a task and, when the task throws, reposts itself after a fixed delay until
 * the retry budget is spent. start resets the counter and runs the first attempt either after the
 * delay or directly on the caller's thread. Later attempts arrive as message 0 on the handler's
 * looper.
 */
package com.torleren.virtual.softsim.client.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RetryHandler extends Handler {
    private final Runnable task;
    private final int maxRetries;
    private final long retryDelayMillis;
    private int retryCount;

    public RetryHandler(Looper looper, Runnable task, int maxRetries, long retryDelayMillis) {
        super(looper);
        this.task = task;
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    /**
     * The implicit no-argument Handler constructor binds to the calling thread's Looper, so that
     * thread must have one.
     */
    public RetryHandler(Runnable task, int maxRetries, long retryDelayMillis) {
        this.task = task;
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    public void start(boolean immediately) {
        this.retryCount = 0;
        if (!immediately) {
            sendEmptyMessageDelayed(0, retryDelayMillis);
        } else {
            handleMessage(null);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            task.run();
        } catch (Exception ex) {
            // retryCount is checked before it is incremented. With maxRetries 20, failures at
            // counts 0 to 19 reschedule, and the failure at count 20 ends the chain after 21
            // attempts.
            if (retryCount < maxRetries) {
                sendEmptyMessageDelayed(0, retryDelayMillis);
            }
        }
        retryCount += 1;
    }
}
