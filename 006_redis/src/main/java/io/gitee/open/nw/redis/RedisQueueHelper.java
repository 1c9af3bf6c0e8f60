/*
 * Wraps Redisson blocking deques as named queues scoped to the application by prefixing each code
 * with spring.application.name. Items are added at once or through a delayed queue that moves them
 * into the deque after the delay. getFromQueue blocks on take() of the same deque, so producers
 * and the RedisQueue consumer meet on one Redis key. The delayed adds run on the queueTaskExecutor
 * pool.
 */
package io.gitee.open.nw.redis;

import io.gitee.open.nw.common.base.AppContext;

import jakarta.annotation.Resource;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RBlockingDeque;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.scheduling.annotation.Async;

/**
 * @Description Redis实现的队列 封装
 **/
@ConditionalOnClass(Redisson.class)
public class RedisQueueHelper {

    @Resource
    private RedissonClient redissonClient;

    @Value("${spring.application.name}")
    private String appName;

    /**
     * Code "order" in app "shop" becomes "shop-order"; each Redis access applies this once, and
     * the seconds-based overload delegates without prefixing, so no key is prefixed twice.
     */
    private String getQueueCode(String code) {
        return appName + "-" + code;
    }

    /**
     * The caller returns before the work runs, so the RuntimeException thrown below does not reach
     * it.
     */
    @Async("queueTaskExecutor")
    public <T> void addToQueue(String queueCode, T value, long delay, TimeUnit timeUnit) {
        queueCode = getQueueCode(queueCode);
        try {
            RBlockingDeque<Object> blockingDeque = redissonClient.getBlockingDeque(queueCode);
            // The delayed queue is bound to the blocking deque, so after the delay the item
            // becomes visible to take() in getFromQueue.
            RDelayedQueue<Object> delayedQueue = redissonClient.getDelayedQueue(blockingDeque);
            delayedQueue.offer(value, delay, timeUnit);
            // toSeconds truncates: a 1500 ms delay is logged as 1秒.
            AppContext.get(Logger.class).info("(添加延时队列成功 队列键：{}，队列值：{}，延迟时间：{}",
                    queueCode, value, timeUnit.toSeconds(delay) + "秒");
        } catch (Exception e) {
            AppContext.get(Logger.class).error("添加延时队列失败", e);
            throw new RuntimeException("添加延时队列失败");
        }
    }

    @Async("queryTaskExecutor")
    public <T> void addToQueue(String queueCode, T value, long delaySecond) {
        // This is a call on this, not through the proxy, so it runs on this method's async thread
        // with the delay read as seconds.
        addToQueue(queueCode, value, delaySecond, TimeUnit.SECONDS);
    }

    public <T> T getFromQueue(String queueCode) throws InterruptedException {
        queueCode = getQueueCode(queueCode);
        RBlockingDeque<T> blockingDeque = redissonClient.getBlockingDeque(queueCode);
        // take() waits until an element exists and throws InterruptedException when the waiting
        // thread is interrupted.
        return blockingDeque.take();
    }


    /**
     * Runs on the calling thread, so a failed add reaches the caller as a RuntimeException.
     */
    public <T> void addToQueue(String queueCode, T value) {
        queueCode = getQueueCode(queueCode);
        try {
            RBlockingDeque<Object> blockingDeque = redissonClient.getBlockingDeque(queueCode);
            blockingDeque.add(value);
            AppContext.get(Logger.class).info("(添加队列成功 队列键：{}，队列值：{}",
                    queueCode, value);
        } catch (Exception e) {
            AppContext.get(Logger.class).error("添加延时队列失败", e);
            throw new RuntimeException("添加延时队列失败");
        }
    }
}
