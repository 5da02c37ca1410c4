// Stand-in for the host platform's thread pools: each job runs on its own non-daemon thread.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final List<Thread> STARTED = new ArrayList<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.error("job " + name + " failed", e);
            }
        }, name);
        t.setDaemon(false);
        synchronized (STARTED) {
            STARTED.add(t);
        }
        t.start();
    }

    /** For the host: waits until every job started so far (and any job they start) has ended. */
    public static void awaitAll() throws InterruptedException {
        while (true) {
            Thread next = null;
            synchronized (STARTED) {
                STARTED.removeIf(t -> !t.isAlive());
                if (!STARTED.isEmpty()) {
                    next = STARTED.get(0);
                }
            }
            if (next == null) {
                return;
            }
            next.join();
        }
    }
}
