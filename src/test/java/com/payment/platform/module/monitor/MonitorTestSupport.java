/*
 * Base for monitor tests that wipe Redis. snapshotRedis copies each key's string value and
 * remaining TTL, the test runs its bulk delete, and restoreRedis writes the copies back in a
 * finally block, so the shared admin session survives.
 */
package com.payment.platform.module.monitor;

import com.payment.platform.IntegrationTestBase;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 监控模块测试的公共部分：清空 Redis 的操作（全部下线、删除全部缓存）会删掉共用的管理员会话，
 * 因此先保存全部键，测试后原样写回。
 */
abstract class MonitorTestSupport extends IntegrationTestBase {

    @Autowired
    protected StringRedisTemplate stringRedis;

    /** 保存的键：键名 → (值, 剩余毫秒) */
    protected Map<String, Object[]> snapshotRedis() {
        Map<String, Object[]> saved = new HashMap<>();
        Set<String> keys = stringRedis.keys("*");
        for (String key : keys) {
            saved.put(key, new Object[]{stringRedis.opsForValue().get(key), stringRedis.getExpire(key)});
        }
        return saved;
    }

    protected void restoreRedis(Map<String, Object[]> saved) {
        saved.forEach((key, v) -> {
            long ttl = (Long) v[1];
            // Non-positive TTLs, such as -1 for a key without expiry, are written back with no
            // expiry.
            if (ttl > 0) {
                stringRedis.opsForValue().set(key, (String) v[0], Duration.ofSeconds(ttl));
            } else {
                stringRedis.opsForValue().set(key, (String) v[0]);
            }
        });
    }
}
