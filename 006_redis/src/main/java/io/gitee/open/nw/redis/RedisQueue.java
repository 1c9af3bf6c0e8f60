package io.gitee.open.nw.redis;

import io.gitee.open.nw.common.base.BaseEnum;
import io.gitee.open.nw.common.util.ThreadPoolUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * @Description Redis实现的轻量级队列
 * 基于RBlockingDeque实现阻塞队列，理论上能支持比ConcurrentLinkedQueue大得多的队列数量，支持获取不到自动等待
 **/
public abstract class RedisQueue<T extends BaseEnum<String>, V> implements DisposableBean {

    /**
     * Injected after construction, so queue access starts in run(), not in the constructor.
     */
    @Resource
    private RedisQueueHelper redisQueueHelper;

    private final ExecutorService executorService;
    private final ExecutorService consumerService;

    private volatile boolean running = true;
    private final static Logger logger = LoggerFactory.getLogger(RedisQueue.class);

    // 处理线程池大小
    protected int threadPoolSize = 3;

    /**
     * getQueueEnum() is called before subclass fields are set, so it must not depend on them.
     * threadPoolSize is read here with this class's default of 3.
     */
    public RedisQueue() {
        executorService = ThreadPoolUtil.createThreadPool(getQueueEnum().getValue(), threadPoolSize);
        consumerService = ThreadPoolUtil.createThreadPool(getQueueEnum().getValue() + "-getter", 1);
    }

    public void addToQueue(String queueCode, V value, long delay, TimeUnit timeUnit) {
        redisQueueHelper.addToQueue(queueCode, value, delay, timeUnit);
    }

    public void addToQueue(String queueCode, V value, long delay) {
        redisQueueHelper.addToQueue(queueCode, value, delay);
    }

    public void addToQueue(String queueCode, V value) {
        redisQueueHelper.addToQueue(queueCode, value);
    }

    /**
     * 处理队列项
     * @param data 队列项数据
     */
    public abstract void dealQueue(V data);

    /**
     * 获取队列枚举
     */
    public abstract T getQueueEnum();

    /**
     * 启动消费任务
     */
    @PostConstruct
    public void run() {
        // One thread blocks on the Redis queue and hands each item to the worker pool, so a slow
        // dealQueue does not stop fetching.
        consumerService.submit(() -> {
            while (running) {
                try {
                    // Blocks until an item arrives. The running flag alone cannot wake it; only an
                    // interrupt (destroy) ends the wait.
                    final V value = redisQueueHelper.getFromQueue(getQueueEnum().getValue());
                    executorService.submit(() -> {
                        // Errors are logged here because a submitted task's exception would
                        // otherwise stay unseen in its Future.
                        try {
                            dealQueue(value);
                        } catch (Exception e) {
                            logger.error("处理队列任务失败: queue={}, value={}",
                                    getQueueEnum().getValue(), value, e);
                        }
                    });
                } catch (InterruptedException e) {
                    logger.info("队列消费者被中断: queue={}", getQueueEnum().getValue());
                    // Restores the interrupt flag so the executor sees the thread was interrupted.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // A failed take (a lost connection, an unreadable item) or a refused hand-over
                    // is logged, and fetching goes on.
                    logger.error("获取队列任务失败: queue={}", getQueueEnum().getValue(), e);
                }
            }
        });
    }

    @Override
    public void destroy() throws Exception {
        running = false;
        // Interrupts the consumer blocked in take(), so no item is taken from Redis once the
        // workers no longer accept it.
        consumerService.shutdownNow();
        executorService.shutdown();
        try {
            // Workers get up to 60 s to finish.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
            if (!consumerService.awaitTermination(60, TimeUnit.SECONDS)) {
                consumerService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            consumerService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
