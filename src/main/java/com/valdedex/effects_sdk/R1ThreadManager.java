package com.valdedex.effects_sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work in order on one background dispatcher thread.
 */
class R1ThreadManager {
    private static R1ThreadManager sInstance;

    /**
     * A single thread, so tasks run one at a time in submission order; a task that blocks holds up
     * every later one.
     */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "R1Dispatcher");
            // A daemon, so it does not keep the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized R1ThreadManager getInstance() {
        if (sInstance == null) {
            sInstance = new R1ThreadManager();
        }
        return sInstance;
    }

    public void runOnDispatcher(Runnable r) {
        // Returns at once; r runs later on the R1Dispatcher thread.
        dispatcher.execute(r);
    }
}
