/*
 * Reports Redis server statistics and lets a monitor browse, read and delete cached keys grouped
 * by prefix. Groups come from two sources: each RedisInitKeyConfig entry, counted through
 * groupKeys, and any other first segment before a colon found by scanning every key. groupKeys is
 * the one definition of group membership shared by listing, counting and group deletion, so those
 * three stay consistent. Each call goes straight to Redis; no state is kept between calls besides
 * the injected template.
 */
package com.payment.platform.module.monitor.service;

import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.module.monitor.dto.CacheInfoVO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 缓存监控服务
 *
 * 功能：
 * 1. 获取 Redis 服务器信息（版本、模式、内存、客户端数等）
 * 2. 获取缓存分组列表（系统预定义 + 动态发现）
 * 3. 获取缓存键列表（按分组前缀过滤）
 * 4. 获取缓存值
 * 5. 清除缓存（单组 / 单键 / 全部）
 *
 * 缓存分组策略：
 * - 系统预定义分组：RedisInitKeyConfig 中配置的缓存
 * - 动态发现分组：扫描 Redis 中所有键，提取冒号前的第一段作为分组名
 */
@Service
@RequiredArgsConstructor
public class CacheService {

    /**
     * Shared template; every read, scan and delete here goes through it, and getInfo borrows its
     * connection factory for the INFO command.
     */
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * 获取 Redis 服务器信息
     * 包含：版本、模式、OS、端口、客户端数、运行天数、内存使用、键空间、命令统计等
     *
     * @return 格式化的服务器信息 Map
     */
    public Map<String, Object> getInfo() {
        // LinkedHashMap keeps the fixed fields in insertion order; a field absent from INFO is
        // stored as a null value rather than left out.
        Map<String, Object> result = new LinkedHashMap<>();
        // 直接从连接工厂取得的连接，用完即关闭
        try (RedisConnection connection = redisTemplate.getRequiredConnectionFactory().getConnection()) {
            // Section "all" returns every INFO field as flat properties, including the keyspace
            // and per-command statistics that the loops below pick out.
            Properties props = connection.serverCommands().info("all");

            result.put("redis_version", props.getProperty("redis_version"));
            result.put("redis_mode", props.getProperty("redis_mode"));
            result.put("os", props.getProperty("os"));
            result.put("tcp_port", props.getProperty("tcp_port"));
            result.put("connected_clients", props.getProperty("connected_clients"));
            result.put("uptime_in_days", props.getProperty("uptime_in_days"));
            result.put("used_memory_human", props.getProperty("used_memory_human"));
            result.put("used_memory_peak_human", props.getProperty("used_memory_peak_human"));
            result.put("mem_fragmentation_ratio", props.getProperty("mem_fragmentation_ratio"));

            // The property set has no defined order, so keyspace and command entries appear in
            // whatever order it yields.
            Set<String> keys = props.stringPropertyNames();
            for (String key : keys) {
                // Keyspace lines come back as properties named like "db0" whose value holds
                // "keys=...".
                if (key.startsWith("db") && props.getProperty(key).contains("keys")) {
                    // For example "db0" with value "keys=12,expires=3" becomes the entry
                    // "keyspace_db0".
                    result.put("keyspace_" + key, props.getProperty(key));
                }
            }

            Map<String, String> commandStats = new LinkedHashMap<>();
            for (String key : keys) {
                if (key.startsWith("cmdstat_")) {
                    // Strips the prefix, so "cmdstat_get" is stored under "get" with its raw stats
                    // string.
                    commandStats.put(key.replace("cmdstat_", ""), props.getProperty(key));
                }
            }
            // The nested map is added only when at least one command statistic was reported.
            if (!commandStats.isEmpty()) {
                result.put("command_stats", commandStats);
            }

        } catch (Exception e) {
            // Any failure, including one raised while closing the connection, surfaces as a
            // business error with code 500 and the cause's message.
            throw new BusinessException(500, "获取 Redis 信息失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 获取缓存名称列表
     *
     * @return 缓存信息 VO 列表
     */
    public List<CacheInfoVO> getNames() {
        List<CacheInfoVO> list = new ArrayList<>();

        // Predefined groups always come first, in enum order, even when they hold zero keys.
        for (RedisInitKeyConfig config : RedisInitKeyConfig.values()) {
            // Counts the keys "prefix:*" and a bare key equal to the prefix (the params cache).
            long keyCount = groupKeys(config.getKey()).size();

            CacheInfoVO vo = new CacheInfoVO();
            // The group name goes into redisVersion, the remark into usedMemory and the key count,
            // as text, into expires.
            vo.setRedisVersion(config.getKey());
            vo.setUsedMemory(config.getRemark());
            vo.setExpires(String.valueOf(keyCount));
            list.add(vo);
        }

        try {
            Set<String> allKeys = redisTemplate.keys("*");
            if (allKeys != null) {
                // Keys whose first segment matches a predefined group are skipped below, so they
                // are not counted twice.
                Set<String> knownPrefixes = new HashSet<>();
                for (RedisInitKeyConfig config : RedisInitKeyConfig.values()) {
                    knownPrefixes.add(config.getKey());
                }

                // TreeMap sorts the dynamic groups by name; they follow the predefined ones.
                Map<String, Long> prefixCount = new TreeMap<>();
                for (String key : allKeys) {
                    // Takes the text before the first colon, e.g. "order:42:item" gives "order"; a
                    // key with no colon forms its own group.
                    String prefix = key.split(":")[0];
                    if (!knownPrefixes.contains(prefix)) {
                        prefixCount.merge(prefix, 1L, Long::sum);
                    }
                }

                for (Map.Entry<String, Long> entry : prefixCount.entrySet()) {
                    CacheInfoVO vo = new CacheInfoVO();
                    vo.setRedisVersion(entry.getKey());
                    // Dynamic groups carry a fixed marker remark instead of a configured one.
                    vo.setUsedMemory("动态检测");
                    vo.setExpires(String.valueOf(entry.getValue()));
                    list.add(vo);
                }
            }
        } catch (Exception e) {
            // 忽略扫描异常
        }

        // Scan failures are swallowed, so a failed keys call leaves only the predefined groups in
        // the result.
        return list;
    }

    /**
     * 获取缓存键列表
     *
     * @param cacheName 缓存名称（分组前缀）
     * @return 键名集合
     */
    public Set<String> getKeys(String cacheName) {
        // Returns the group's keys sorted, including the bare key named exactly like the group.
        return groupKeys(cacheName);
    }

    /**
     * 获取缓存值
     *
     * @param cacheName 缓存名称（分组）
     * @param cacheKey  缓存键名
     * @return 缓存值详情 Map
     */
    public Map<String, Object> getValue(String cacheName, String cacheKey) {
        // cacheKey is tried first as a full key, then joined to the group as "name:key"; e.g. name
        // "dict" and key "sex" falls back to "dict:sex".
        Object val = redisTemplate.opsForValue().get(cacheKey);
        if (val == null) {
            val = redisTemplate.opsForValue().get(cacheName + ":" + cacheKey);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("cacheName", cacheName);
        result.put("cacheKey", cacheKey);
        // The value is returned in its toString form, or null when neither key exists.
        result.put("cacheValue", val != null ? val.toString() : null);
        return result;
    }

    /**
     * 根据缓存名称删除缓存
     *
     * @param cacheName 缓存名称（分组前缀）
     */
    public void deleteByName(String cacheName) {
        // Deletes exactly the keys getKeys lists, and sends nothing when the group is empty.
        Set<String> keys = groupKeys(cacheName);
        if (!keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }

    /**
     * 根据缓存键删除缓存
     *
     * @param cacheKey 缓存键名（完整键名）
     */
    public void deleteByKey(String cacheKey) {
        // Takes the exact key; no group prefix is added here, unlike getValue's fallback.
        redisTemplate.delete(cacheKey);
    }

    /**
     * 分组下的键：以 "分组名:" 开头的键，以及与分组名相同的键
     */
    private Set<String> groupKeys(String cacheName) {
        // The pattern matches only names containing the colon, so the bare key is added separately
        // below; a null scan result counts as empty, and the TreeSet sorts the names.
        Set<String> keys = new TreeSet<>(Objects.requireNonNullElse(redisTemplate.keys(cacheName + ":*"), Set.of()));
        // hasKey returns a Boolean that may be null; comparing against TRUE treats null as absent.
        if (Boolean.TRUE.equals(redisTemplate.hasKey(cacheName))) {
            keys.add(cacheName);
        }
        return keys;
    }

    /**
     * 删除全部缓存（危险操作，生产环境谨慎使用）
     */
    public void deleteAll() {
        // Removes every key the "*" scan returns in the current database; nothing is sent when it
        // is empty.
        Set<String> keys = redisTemplate.keys("*");
        if (keys != null && !keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }
}
