/*
 * Builds thread pools that queue every submitted task.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池创建
 */
public class ExecutorServiceHelper {

    /**
     * 核心线程数为corePoolSize、最大线程数为maxPoolSize的线程池，任务排队不丢弃，空闲线程60秒回收
     */
    public static ExecutorService newFixedExcecutorService(int corePoolSize, int maxPoolSize) {
        // Math.max keeps the maximum at least the core size, avoiding the IllegalArgumentException
        // ThreadPoolExecutor throws otherwise; because the unbounded queue never refuses a task,
        // no thread beyond corePoolSize is started.
        return new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maxPoolSize), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
