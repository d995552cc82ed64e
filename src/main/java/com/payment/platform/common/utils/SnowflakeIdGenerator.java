/*
 * Builds 64-bit numeric IDs from the millisecond clock, a fixed worker number and a counter within
 * each millisecond. All state is static and changed only inside the synchronized nextId, and the
 * string variants just format its result.
 */
package com.payment.platform.common.utils;

/**
 * Snowflake ID 生成器
 */
public final class SnowflakeIdGenerator {
    
    private SnowflakeIdGenerator() {}
    
    // 起始时间（2016-11-26）
    private static final long EPOCH = 1480166465631L;
    
    private static final long WORKER_ID_BITS = 10L;
    
    private static final long SEQUENCE_BITS = 12L;
    
    /**
     * Shifting -1 left by 12 leaves the low 12 bits zero, and XOR with -1 turns them to ones,
     * giving 4095 as the largest counter value.
     */
    private static final long MAX_SEQUENCE = -1L ^ (-1L << SEQUENCE_BITS);
    
    // 机器ID
    private static final long WORKER_ID = 1L;
    
    private static long sequence = 0L;
    
    private static long lastTimestamp = -1L;
    
    /**
     * 生成下一个ID
     */
    public static synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("时钟回拨，拒绝生成 ID");
        }
        
        if (timestamp == lastTimestamp) {
            // Masking wraps 4095 + 1 to 0, which means all 4096 slots of this millisecond are
            // used, so generation waits for the next millisecond.
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) {
                timestamp = waitNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }
        
        lastTimestamp = timestamp;
        
        // Elapsed milliseconds sit above bit 22, the worker number fills bits 12 to 21, and the
        // counter fills the low 12 bits.
        return ((timestamp - EPOCH) << (WORKER_ID_BITS + SEQUENCE_BITS))
            | (WORKER_ID << SEQUENCE_BITS)
            | sequence;
    }
    
    /**
     * 生成 String 类型 ID
     */
    public static String nextIdStr() {
        return String.valueOf(nextId());
    }
    
    /**
     * 生成带租户ID的 String 类型 ID
     * 
     * @param tenantId 租户ID
     * @return 带租户ID的唯一订单号
     */
    public static String nextIdStr(int tenantId) {
        // 前19位为补零的雪花ID，后接租户ID
        return String.format("%019d%d", nextId(), tenantId);
    }
    
    private static long waitNextMillis(long lastTs) {
        long ts = System.currentTimeMillis();
        while (ts <= lastTs) {
            ts = System.currentTimeMillis();
        }
        return ts;
    }
}
