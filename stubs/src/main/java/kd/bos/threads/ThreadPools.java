// Stand-in for the platform's thread pools: real executors that carry the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final ThreadPool ONCE = new ThreadPool(Executors.newCachedThreadPool(factory("once")));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    /** Runs the task once on another thread, under a copy of the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        ONCE.execute(task);
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
