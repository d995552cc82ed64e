/*
 * Checks the server-info and Redis cache monitor endpoints as admin. Server info must render sizes
 * and uptime as readable text, and cache info must report keyspace and command stats. The cache
 * browser groups keys by prefix and reads or deletes them. deleteAllEmptiesRedis wraps its wipe in
 * the shared snapshot and restore.
 */
package com.payment.platform.module.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.module.system.params.service.ParamsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * 服务器信息与缓存监控
 */
class ServerCacheTest extends MonitorTestSupport {

    /**
     * Loads the parameter cache so the system_config key exists.
     */
    @Autowired
    private ParamsService paramsService;

    @Test
    void serverInfoShowsReadableSizes() throws Exception {
        JsonNode data = asAdmin(get("/monitor/server/info")).path("data");
        assertThat(data.path("cpu").path("cpu_num").asInt()).isPositive();
        // Sizes use two decimals and a KB, MB or GB unit, e.g. "15.52 GB"; uptime reads as days,
        // hours and minutes.
        assertThat(data.path("mem").path("total").asText()).matches("\\d+\\.\\d{2} (KB|MB|GB)");
        assertThat(data.path("jvm").path("memory_used").asText()).matches("\\d+\\.\\d{2} (KB|MB|GB)");
        assertThat(data.path("jvm").path("run_time").asText()).matches("\\d+天\\d+小时\\d+分钟");
        JsonNode disk = data.path("disks").get(0);
        assertThat(disk.path("total").asText()).matches("\\d+\\.\\d{2} (KB|MB|GB)");
        // The disk type name ends with a full-width closing parenthesis.
        assertThat(disk.path("type_name").asText()).endsWith("）");
    }

    @Test
    void cacheInfoHasKeyspace() throws Exception {
        // Writing a key ensures that a keyspace line exists and that SET appears in command_stats.
        stringRedis.opsForValue().set("info_probe", "\"1\"");
        JsonNode data = asAdmin(get("/monitor/cache/info")).path("data");
        assertThat(data.path("redis_version").asText()).isNotBlank();
        // Field names are collected because the keyspace field has a database suffix after
        // keyspace_db.
        List<String> fields = new ArrayList<>();
        data.fieldNames().forEachRemaining(fields::add);
        assertThat(fields).anySatisfy(f -> assertThat(f).startsWith("keyspace_db"));
        assertThat(data.path(fields.stream().filter(f -> f.startsWith("keyspace_db")).findFirst().orElseThrow())
                .asText()).contains("keys=");
        assertThat(data.path("command_stats").path("set").asText()).contains("calls=");
    }

    @Test
    void groupsKeysValueAndDeletes() throws Exception {
        paramsService.initConfigToRedis();
        String group = "grp" + System.nanoTime();
        stringRedis.opsForValue().set(group + ":a", "\"va\"");
        stringRedis.opsForValue().set(group + ":b", "\"vb\"");
        stringRedis.opsForValue().set("system:dict:t" + System.nanoTime(), "[]");

        JsonNode names = asAdmin(get("/monitor/cache/get/names")).path("data");
        // The two keys under the nanoTime group count 2. system_config has no colon, so it forms
        // its own group with a count of 1, while the dict key falls under the system group.
        assertThat(countOf(names, group)).isEqualTo("2");
        assertThat(countOf(names, "system_config")).isEqualTo("1");  // 参数缓存是不带冒号的键
        assertThat(Integer.parseInt(countOf(names, "system"))).isPositive();  // 字典缓存 system:dict:*
        assertThat(countOf(names, "system_dict")).isNotNull();

        assertThat(asAdmin(get("/monitor/cache/get/keys/" + group)).path("data").toString())
                .contains(group + ":a", group + ":b");
        assertThat(asAdmin(get("/monitor/cache/get/keys/system_config")).path("data").toString())
                .contains("system_config");
        JsonNode value = asAdmin(get("/monitor/cache/get/value/" + group + "/" + group + ":a")).path("data");
        assertThat(value.path("cacheValue").asText()).isEqualTo("va");
        // A short key b is resolved within the group to group:b, and the stored JSON string "vb"
        // comes back unquoted.
        assertThat(asAdmin(get("/monitor/cache/get/value/" + group + "/b")).path("data").path("cacheValue").asText())
                .isEqualTo("vb");

        // Deleting one key leaves its sibling; deleting by group name then removes the rest.
        asAdmin(delete("/monitor/cache/delete/key/" + group + ":a"));
        assertThat(stringRedis.hasKey(group + ":a")).isFalse();
        assertThat(stringRedis.hasKey(group + ":b")).isTrue();
        asAdmin(delete("/monitor/cache/delete/name/" + group));
        assertThat(stringRedis.hasKey(group + ":b")).isFalse();
    }

    @Test
    void deleteAllEmptiesRedis() throws Exception {
        // Deleting everything also drops the shared admin session, which is why the snapshot and
        // restore are needed.
        Map<String, Object[]> saved = snapshotRedis();
        try {
            stringRedis.opsForValue().set("all" + System.nanoTime(), "\"x\"");
            assertThat(asAdmin(delete("/monitor/cache/delete/all")).path("code").asInt()).isEqualTo(200);
            assertThat(stringRedis.keys("*")).isEmpty();
        } finally {
            restoreRedis(saved);
        }
    }

    /**
     * Finds the entry whose redis_version equals the group and returns its expires text, or null
     * when no entry matches.
     */
    private static String countOf(JsonNode names, String group) {
        for (JsonNode n : names) {
            if (group.equals(n.path("redis_version").asText())) {
                return n.path("expires").asText();
            }
        }
        return null;
    }
}
