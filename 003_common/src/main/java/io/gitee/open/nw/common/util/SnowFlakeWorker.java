/*
 * Generates 64-bit ids from one shared synchronized instance with worker id 0: milliseconds since
 * EPOCH shifted left 22 bits, the worker id shifted 12, and a 12-bit per-millisecond sequence.
 */
package io.gitee.open.nw.common.util;

/**
 * 雪花算法ID：41位毫秒时间差、10位机器号、12位序列号
 */
public class SnowFlakeWorker {

    private static final long EPOCH = 1577836800000L;
    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_BITS = 10L;
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private static final SnowFlakeWorker INSTANCE = new SnowFlakeWorker(0);

    private final long workerId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    private SnowFlakeWorker(long workerId) {
        this.workerId = workerId & ~(-1L << WORKER_BITS);
    }

    public static SnowFlakeWorker getInstance() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // 时钟回拨时沿用上次的时间，保证递增
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            // SEQUENCE_MASK is 4095, so the 4097th id in one millisecond wraps the sequence to 0
            // and the loop spins until the clock passes lastTimestamp, keeping ids increasing.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
    }
}
