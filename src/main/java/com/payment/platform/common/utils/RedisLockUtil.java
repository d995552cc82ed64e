/*
 * Single-key mutual exclusion across processes through Redis. lock sets the key only if it is
 * absent, gives it an expiry and stores a random token. Only the holder of that token can delete
 * the key through unlock.
 */
package com.payment.platform.common.utils;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

/**
 * Redis 分布式锁
 *
 * <p>{@link #lock} 成功返回持有令牌，失败返回 null；{@link #unlock} 仅在令牌匹配时释放。</p>
 */
@Component
@RequiredArgsConstructor
public class RedisLockUtil {

    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final StringRedisTemplate stringRedisTemplate;

    public String lock(String key, long ttlSeconds) {
        String token = UUID.randomUUID().toString();
        // Maps to SET NX with expiry, so the lock frees itself after ttlSeconds even if unlock is
        // never called. A second lock on a held key returns null, even from the same caller.
        Boolean ok = stringRedisTemplate.opsForValue().setIfAbsent(key, token, Duration.ofSeconds(ttlSeconds));
        return Boolean.TRUE.equals(ok) ? token : null;
    }

    /**
     * A null token is a no-op, so lock's result can be passed straight in. The Lua script compares
     * and deletes atomically, so a lock that expired and was taken by someone else is left alone.
     */
    public void unlock(String key, String token) {
        if (token != null) {
            stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), token);
        }
    }
}
