package com.tencent.maxvideo.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared worker thread for short blocking jobs such as opening the microphone.
 */
public class CommonThread {
    /**
     * A single thread runs jobs one at a time in the order posted. It is a daemon, so it never
     * keeps the process alive, and it is never shut down.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "maxvideo-common");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void post(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
