package com.payment.platform.module.system.params;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** 系统参数：免登录读取，启动时载入 Redis（system_config） */
class ParamsTest extends IntegrationTestBase {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Test
    void paramInfoWithoutLoginAndCachedAtStart() throws Exception {
        // The cache key must already hold a non-empty list before any request here, showing it was
        // loaded at startup.
        assertTrue(redisTemplate.opsForValue().get("system_config") instanceof List<?> list && !list.isEmpty());
        // call sends no token; the endpoint must answer without login.
        JsonNode info = call(get("/system/param/info"));
        assertEquals(200, info.path("code").asInt(), info.toString());
        assertTrue(info.path("data").findValuesAsText("config_key").contains("sys_web_title"));
    }
}
