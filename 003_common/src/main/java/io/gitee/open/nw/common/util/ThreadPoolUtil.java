/*
 * Creates a fixed-size pool whose threads are daemons named name-1, name-2 and so on; daemon
 * threads do not keep the JVM alive, so queued work can be dropped at exit.
 */
package io.gitee.open.nw.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具
 */
public class ThreadPoolUtil {

    /**
     * 固定大小的线程池，线程名为 name-序号
     */
    public static ExecutorService createThreadPool(String name, int size) {
        AtomicInteger index = new AtomicInteger();
        return Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
