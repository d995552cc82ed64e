/*
 * Serves system parameters as ordered maps with snake_case keys. Reads come from Redis only after
 * initConfigToRedis has stored the list there. Before that, or on any cache error, getParams
 * rebuilds the rows from the database on every call and does not write them back.
 */
package com.payment.platform.module.system.params.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.module.system.params.entity.ParamsEntity;
import com.payment.platform.module.system.params.mapper.ParamsMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 系统参数服务
 * <p>
 * 启动时将全部参数写入 Redis（键 {@link RedisInitKeyConfig#SYSTEM_CONFIG}），读取时优先取缓存，缓存不可用时回退到数据库。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParamsService {

    private final ParamsMapper paramsMapper;
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * 将全部系统参数加载到 Redis
     */
    public void initConfigToRedis() {
        // Rows arrive sorted by id in ascending order, so the cached list keeps that order.
        List<Map<String, Object>> params = loadFromDb();
        // Written with no expiry, so the cached list stays until this method overwrites it or the
        // key is removed.
        redisTemplate.opsForValue().set(RedisInitKeyConfig.SYSTEM_CONFIG.getKey(), params);
        log.info("已加载 {} 条系统参数到缓存", params.size());
    }

    /**
     * 获取全部系统参数（先读缓存，缓存缺失或异常时读数据库）
     */
    public List<Map<String, Object>> getParams() {
        try {
            Object cached = redisTemplate.opsForValue().get(RedisInitKeyConfig.SYSTEM_CONFIG.getKey());
            // A missing key returns null, which fails this check and falls through to the
            // database. Any other value that is not a list does the same.
            if (cached instanceof List<?> list) {
                List<Map<String, Object>> result = new ArrayList<>();
                for (Object item : list) {
                    // Elements that are not maps are dropped without notice, so a cached list of
                    // three items with one string yields two rows.
                    if (item instanceof Map<?, ?> m) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        // Keys are turned into strings because the deserialized key type is
                        // unknown. LinkedHashMap keeps the order of the cached entries.
                        m.forEach((k, v) -> row.put(String.valueOf(k), v));
                        result.add(row);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            // Only the message is logged and the exception is swallowed, so a Redis failure falls
            // back to database reads.
            log.warn("读取系统参数缓存失败，回退到数据库: {}", e.getMessage());
        }
        return loadFromDb();
    }

    private List<Map<String, Object>> loadFromDb() {
        List<ParamsEntity> list = paramsMapper.selectList(
                new LambdaQueryWrapper<ParamsEntity>().orderByAsc(ParamsEntity::getId));
        List<Map<String, Object>> result = new ArrayList<>();
        for (ParamsEntity e : list) {
            // LinkedHashMap fixes the key order to id, config_name, config_key, config_value,
            // config_type, status, description for every row.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", e.getId());
            row.put("config_name", e.getConfigName());
            row.put("config_key", e.getConfigKey());
            row.put("config_value", e.getConfigValue());
            row.put("config_type", e.getConfigType());
            row.put("status", e.getStatus());
            row.put("description", e.getDescription());
            result.add(row);
        }
        return result;
    }
}
