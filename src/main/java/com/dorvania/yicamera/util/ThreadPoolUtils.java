/*
 * Runs tasks on one shared ThreadPoolExecutor sized from the processor count, with threads named
 * CommonThreadPool #1, #2 and so on.
 */
package com.dorvania.yicamera.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 processors the pool keeps up to 9 core threads and can grow to 17. Tasks beyond the
     * core count wait in the 128-slot queue, and extra threads start only once the queue is full.
     * With 17 busy threads and a full queue, execute throws RejectedExecutionException.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private static ThreadPoolExecutor executor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 5, KEEP_ALIVE_UNIT, new LinkedBlockingQueue<Runnable>(128), new NamedThreadFactory("CommonThreadPool"));

    static {
        // Lets core threads end too after 5 idle seconds, so an idle pool shrinks to no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable command) {
        executor.execute(command);
    }

    static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCount = new AtomicInteger(1);

        private final String prefix;

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // getAndIncrement numbers threads from 1 in creation order, even when threads are
            // created concurrently.
            return new Thread(r, prefix + " #" + threadCount.getAndIncrement());
        }
    }
}
