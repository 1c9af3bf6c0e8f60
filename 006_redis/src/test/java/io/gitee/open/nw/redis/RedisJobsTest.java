/*
 * Integration tests against Redis through the Spring Boot test context: the Redisson cache client
 * with null marking, expiry, failures and judges; queues with immediate, delayed, unreadable and
 * shutdown-time items; a lock on LockedService; the custom key generator; and Redis-backed Spring
 * Sessions.
 */
package io.gitee.open.nw.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gitee.open.nw.cache.CacheClient;
import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.redis.RedisTestApplication.Job;

import jakarta.annotation.Resource;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

@SpringBootTest
class RedisJobsTest {

    @Resource
    CacheClient cacheClient;
    @Resource
    RedissonClient redissonClient;
    @Resource
    RedisTestApplication.TestQueue testQueue;
    @Resource
    RedisTestApplication.LockedService lockedService;
    @Resource
    KeyGenerator customKeyGenerator;
    @Resource
    SessionRepository<Session> sessionRepository;
    @Resource
    AutowireCapableBeanFactory beanFactory;

    final AtomicInteger calls = new AtomicInteger();
    /**
     * A nanoTime suffix gives each test instance its own cache name, so entries left by earlier
     * runs or tests cannot answer its reads.
     */
    final String name = "test-" + System.nanoTime();

    /**
     * Counts every call and returns null for "missing", otherwise a Job stamped with the count, so
     * each value shows which load produced it.
     */
    Job load(String key) {
        calls.incrementAndGet();
        return "missing".equals(key) ? null : new Job(key, calls.get());
    }

    @Test
    void cacheLoadsOnceMarksMissingExpiresAndDeletes() throws InterruptedException {
        assertThat(cacheClient).isInstanceOf(RedissonCacheClient.class);
        assertEquals(new Job("a", 1), cacheClient.getCache(name, "a", this::load));
        assertEquals(new Job("a", 1), cacheClient.getCache(name, "a", this::load));

        // The second read of "missing" does not call the source, so calls stays 2: a null result
        // is stored as a marker rather than left as a miss.
        assertNull(cacheClient.getCache(name, "missing", this::load));
        assertNull(cacheClient.getCache(name, "missing", this::load));
        assertEquals(2, calls.get());

        assertEquals(new Job("b", 3), cacheClient.getCache(name, "b", this::load, 300L));
        // 600 ms is twice the 300 given as time to live, so "b" is reloaded and stamped 4.
        Thread.sleep(600);
        assertEquals(new Job("b", 4), cacheClient.getCache(name, "b", this::load, 300L));

        cacheClient.delCache(name, "a");
        assertNull(cacheClient.getCache(name, "a"));
    }

    @Test
    void failingSourceIsAskedAgainNotMarkedMissing() {
        CacheClient.CacheSource<Job> flaky = key -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("source down");
            }
            return new Job(key, calls.get());
        };
        // The source's exception reaches the caller as BizException and nothing is cached, so the
        // second call asks the source again and gets count 2.
        assertThrows(BizException.class, () -> cacheClient.getCache(name, "f", flaky));
        assertEquals(new Job("f", 2), cacheClient.getCache(name, "f", flaky));
    }

    @Test
    void judgeKeepsAcceptedValueAndReloadsRefusedOne() {
        assertEquals(new Job("j", 1), cacheClient.getCache(name, "j", job -> true, this::load));
        assertEquals(new Job("j", 1), cacheClient.getCache(name, "j", job -> true, this::load));
        // A judge returning false discards the cached Job and loads a new one with count 2.
        assertEquals(new Job("j", 2), cacheClient.getCache(name, "j", job -> false, this::load));
    }

    @Test
    void queueConsumesItemsNowAndAfterTheirDelay() throws InterruptedException {
        testQueue.addToQueue("test-jobs", new Job("now", 1));
        assertEquals(new Job("now", 1), testQueue.consumed.poll(5, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        // With a delay argument of 1 the item must not arrive before 900 ms have passed, which
        // leaves slack under a full second.
        testQueue.addToQueue("test-jobs", new Job("later", 2), 1);
        assertEquals(new Job("later", 2), testQueue.consumed.poll(10, TimeUnit.SECONDS));
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(900);
    }

    @Test
    void unreadableItemDoesNotStopTheConsumer() throws InterruptedException {
        // Writes raw invalid JSON with StringCodec straight into the deque behind "test-jobs",
        // named with the "nw-redis-test-" prefix; FastJsonCodec cannot parse it, and the Job added
        // after must still be consumed.
        redissonClient.getBlockingDeque("nw-redis-test-test-jobs", StringCodec.INSTANCE).add("not json{");
        testQueue.addToQueue("test-jobs", new Job("after", 3));
        assertEquals(new Job("after", 3), testQueue.consumed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void itemArrivingWhileTheQueueStopsStaysInRedis() throws Exception {
        // An anonymous TestQueue on the STOPPING queue, autowired by hand since it is not a bean,
        // lets the test start and stop a consumer itself.
        RedisTestApplication.TestQueue stopping = new RedisTestApplication.TestQueue() {
            @Override
            public RedisTestApplication.QueueName getQueueEnum() {
                return RedisTestApplication.QueueName.STOPPING;
            }
        };
        beanFactory.autowireBean(stopping);
        stopping.run();
        Thread.sleep(500);
        // destroy runs on another thread; the item is added while it is in progress, and must then
        // still be in the Redis deque rather than taken by the stopping consumer.
        CompletableFuture<Void> destroyed = CompletableFuture.runAsync(() -> {
            try {
                stopping.destroy();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(500);
        stopping.addToQueue("test-stopping", new Job("kept", 4));
        Thread.sleep(500);
        assertEquals(new Job("kept", 4), redissonClient.getBlockingDeque("nw-redis-test-test-stopping").poll());
        destroyed.get(70, TimeUnit.SECONDS);
    }

    @Test
    void lockRefusesSecondCallerWithTips() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
            try {
                return lockedService.hold("x", entered, release);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertThat(entered.await(5, TimeUnit.SECONDS)).isTrue();
        // While the first call holds the lock for "x", a second call is refused at once with the
        // tips text "busy"; its release latch is already at 0, so it would return immediately if
        // it got in.
        BizException refused = assertThrows(BizException.class,
                () -> lockedService.hold("x", new CountDownLatch(1), new CountDownLatch(0)));
        assertEquals("busy", refused.getMessage());
        release.countDown();
        assertEquals("x", first.get(5, TimeUnit.SECONDS));
    }

    interface DemoFade {
        String find(Long id, String name);
    }

    static class DemoController implements DemoFade {
        @Override
        public String find(Long id, String name) {
            return name;
        }
    }

    @Test
    void keyGeneratorNamesClassMethodAndParams() throws NoSuchMethodException {
        Method find = DemoController.class.getMethod("find", Long.class, String.class);
        // The key joins the interface name prefixed with api_, the method name and each parameter
        // with colons, so (1, "23") and (12, "3") give different keys.
        assertEquals("api_DemoFade:find:1:a", customKeyGenerator.generate(new DemoController(), find, 1L, "a"));
        assertNotEquals(customKeyGenerator.generate(new DemoController(), find, 1L, "23"),
                customKeyGenerator.generate(new DemoController(), find, 12L, "3"));
        // A class with no interface uses its own simple name and no prefix.
        assertEquals("RedisJobsTest:load:k", customKeyGenerator.generate(this,
                RedisJobsTest.class.getDeclaredMethod("load", String.class), "k"));
    }

    @Test
    void sessionsAreStoredInRedis() {
        Session session = sessionRepository.createSession();
        session.setAttribute("user", "bob");
        sessionRepository.save(session);
        // Saved sessions live under spring:session:sessions: plus the id; the session is deleted
        // afterwards so the test leaves no key behind.
        assertEquals(1, redissonClient.getKeys().countExists("spring:session:sessions:" + session.getId()));
        assertEquals("bob", sessionRepository.findById(session.getId()).getAttribute("user"));
        sessionRepository.deleteById(session.getId());
    }
}
