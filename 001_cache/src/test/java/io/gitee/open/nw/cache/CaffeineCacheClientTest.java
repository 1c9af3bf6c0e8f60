/*
 * Tests the Caffeine-backed cache client: a loader runs only on a miss, an entry expires after its
 * time to live, a judge can force a reload, and a loader returning null yields null. load appends
 * a running call count to the key, so each returned value shows which load produced it.
 */
package io.gitee.open.nw.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CaffeineCacheClientTest {

    private final CaffeineCacheClient client = new CaffeineCacheClient();
    private final AtomicInteger calls = new AtomicInteger();

    private String load(String key) {
        return key + calls.incrementAndGet();
    }

    @Test
    void valueLoadsOnceThenExpiresAndDeletes() throws InterruptedException {
        assertEquals("k1", client.getCache("n", "k", this::load, 200L));
        assertEquals("k1", client.getCache("n", "k", this::load, 200L));
        // Sleeping 300 ms outlasts the 200 passed as time to live, so the next read misses and
        // loads "k2".
        Thread.sleep(300);
        assertEquals("k2", client.getCache("n", "k", this::load, 200L));
        client.delCache("n", "k");
        assertNull(client.getCache("n", "k"));
    }

    @Test
    void judgeKeepsAcceptedValueAndReloadsRefusedOne() {
        assertEquals("k1", client.getCache("n", "k", value -> true, this::load));
        assertEquals("k1", client.getCache("n", "k", value -> true, this::load));
        assertEquals("k2", client.getCache("n", "k", value -> false, this::load));
        assertEquals(2, calls.get());
    }

    @Test
    void sourceFindingNothingGivesNull() {
        assertNull(client.getCache("n", "none", key -> null));
        assertNull(client.getCache("n", "none", value -> true, key -> null));
    }
}
