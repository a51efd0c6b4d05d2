package com.dradelia.theplug.app;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own Looper; tasks posted after prepareHandler run on it one after another.
 */
public class ThePlugWorkerThread extends HandlerThread {

    private Handler mWorkerHandler;

    public ThePlugWorkerThread(String name) {
        super(name);
    }

    public void prepareHandler() {
        // getLooper() waits until the started thread has prepared its Looper
        mWorkerHandler = new Handler(getLooper());
    }

    public void postTask(Runnable task) {
        mWorkerHandler.post(task);
    }
}
