/*
 * Boots a Spring application for the Redis tests and imports a queue consumer and a locked service
 * beside the auto-configured starter. TestQueue binds to the JOBS queue and puts each delivered
 * Job into an in-memory blocking queue, so a test can poll that queue to wait for consumption.
 * LockedService.hold signals entry through one latch and then blocks on another, so a test can
 * keep the name-keyed lock held while it tries a second call.
 */
package io.gitee.open.nw.redis;

import io.gitee.open.nw.common.base.BaseEnum;
import io.gitee.open.nw.redis.lock.RedisLock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * The application of nw-redis's tests: a queue and a locked service beside the starter.
 */
@SpringBootApplication
@Import({RedisTestApplication.TestQueue.class, RedisTestApplication.LockedService.class})
public class RedisTestApplication {

    // getValue returns the queue string, such as "test-jobs" for JOBS, and getName returns the
    // constant's own name.
    public enum QueueName implements BaseEnum<String> {
        JOBS("test-jobs"), STOPPING("test-stopping");

        private final String value;

        QueueName(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getName() {
            return name();
        }
    }

    public record Job(String name, int size) {
    }

    public static class TestQueue extends RedisQueue<QueueName, Job> {
        /**
         * A LinkedBlockingQueue lets a test thread block on poll or take until the consumer adds a
         * job.
         */
        final BlockingQueue<Job> consumed = new LinkedBlockingQueue<>();

        @Override
        public void dealQueue(Job data) {
            consumed.add(data);
        }

        @Override
        public QueueName getQueueEnum() {
            return QueueName.JOBS;
        }
    }

    public static class LockedService {
        /**
         * The lock key is a SpEL expression over the name argument, so calls with the same name
         * share one key; for example, "a" gives test:lock:a.
         */
        @RedisLock(value = "'test:lock:' + #name", time = 0, tips = "busy")
        public String hold(String name, CountDownLatch entered, CountDownLatch release) throws InterruptedException {
            // Counting down before waiting tells the test that the method body is running and the
            // annotated call is in progress.
            entered.countDown();
            release.await();
            return name;
        }
    }
}
