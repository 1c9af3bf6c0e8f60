/*
 * Keeps named queues in Redis through Redisson. Every queue name gets the application name as a
 * prefix, so apps that share one Redis keep separate queues. A value goes either straight onto a
 * blocking deque or onto a delayed queue bound to that same deque. Redisson moves each delayed
 * value into the deque once its delay has passed, so getFromQueue receives direct and delayed
 * values alike.
 */
package io.gitee.open.nw.common.component;

import io.gitee.open.nw.common.base.AppContext;

import jakarta.annotation.Resource;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RBlockingDeque;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.scheduling.annotation.Async;

/**
 * Redis延时队列
 *
 */
@ConditionalOnClass(Redisson.class)
public class RedisQueue {
    @Resource
    private RedissonClient redissonClient;
    @Value("${spring.application.name}")
    private String appName;

    private String getQueueCode(String code) {
        // All three methods build keys here, so producer and consumer agree: appName "order" with
        // code "pay" gives "order-pay".
        return appName + "-" + code;
    }

    @Async("queueTaskExecutor")
    public <T> void addToQueue(String queueCode, T value, long delay, TimeUnit timeUnit) {
        queueCode = getQueueCode(queueCode);
        try {
            RBlockingDeque<Object> blockingDeque = redissonClient.getBlockingDeque(queueCode);
            // The delayed queue holds each value until its delay passes, then moves it into the
            // deque above.
            RDelayedQueue<Object> delayedQueue = redissonClient.getDelayedQueue(blockingDeque);
            delayedQueue.offer(value, delay, timeUnit);
            // The delay is logged in whole seconds. toSeconds truncates, so 1500 ms logs as 0秒.
            AppContext.getLogger().info("(添加延时队列成功 队列键：{}，队列值：{}，延迟时间：{}", queueCode, value, timeUnit.toSeconds(delay) + "秒");
        } catch (Exception e) {
            AppContext.getLogger().error("添加延时队列失败", e);
            // The cause is only in the log line above; the thrown exception carries just the
            // message.
            throw new RuntimeException("添加延时队列失败");
        }

    }

    @Async("queryTaskExecutor")
    public <T> void addToQueue(String queueCode, T value, long delaySecond) {
        addToQueue(queueCode, value, delaySecond, TimeUnit.SECONDS);
    }

    public <T> T getFromQueue(String queueCode) throws InterruptedException {
        queueCode = getQueueCode(queueCode);
        RBlockingDeque<T> blockingDeque = redissonClient.getBlockingDeque(queueCode);
        // take blocks the calling thread until an element exists and throws InterruptedException
        // if that thread is interrupted. The cast to T is unchecked.
        return blockingDeque.take();
    }


    public <T> void addToQueue(String queueCode, T value) {
        queueCode = getQueueCode(queueCode);
        try {
            RBlockingDeque<Object> blockingDeque = redissonClient.getBlockingDeque(queueCode);
            // No delay here, so a thread blocked in take can receive the value at once.
            blockingDeque.add(value);
            AppContext.getLogger().info("(添加队列成功 队列键：{}，队列值：{}", queueCode, value);
        } catch (Exception e) {
            AppContext.getLogger().error("添加延时队列失败", e);
            throw new RuntimeException("添加延时队列失败");
        }

    }


}
