/*
 * Integration tests for dictionary types and their data rows over the admin API, including the
 * Redis list kept under system_dict:<type>. Each test builds a unique type code from nanoTime,
 * creates it with createType, then calls the endpoints in order, since later steps use ids and
 * labels from earlier ones. send posts JSON bodies as admin. export posts a filter and parses the
 * returned xlsx with EasyExcel into rows keyed by column index. Cache checks read Redis directly,
 * so the size of the cached list can be seen following the data.
 */
package com.payment.platform.module.system.dict;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** 字典类型与字典数据：增删改查、Redis 缓存（system_dict:<类型>）、时间范围筛选、默认项保护、导出 */
class DictTest extends IntegrationTestBase {

    /**
     * Reads the cached list under system_dict:<type> directly, without going through the API.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Every request goes as admin with a JSON body.
     */
    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    /**
     * The reply body is the raw workbook. doReadSync reads the first sheet past its header row, so
     * each row is a map from column index to cell text.
     */
    private List<Map<Integer, String>> export(String path, Object body) throws Exception {
        byte[] xlsx = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json(body))
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse().getContentAsByteArray();
        return EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().doReadSync();
    }

    /**
     * Fails the test unless creation gives 200, then returns the new id from data.id.
     */
    private long createType(String type) throws Exception {
        JsonNode r = send(post("/system/dict/type/create"), Map.of("dict_name", "名称" + type, "dict_type", type));
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.at("/data/id").asLong();
    }

    @Test
    void dictTypeJobs() throws Exception {
        // nanoTime makes the type code unique, so the filters below match exactly this row.
        String type = "t" + System.nanoTime();
        long id = createType(type);
        assertEquals(type, asAdmin(get("/system/dict/type/detail/" + id)).at("/data/dict_type").asText());
        assertEquals(1, asAdmin(get("/system/dict/type/list").param("dict_type", type)).at("/data/total").asInt());
        assertEquals(1, asAdmin(get("/system/dict/type/page").param("dict_name", "名称" + type)).at("/data/total").asInt());
        // optionselect lists every type, so only containment is checked.
        assertTrue(asAdmin(get("/system/dict/type/optionselect")).path("data").findValuesAsText("dict_type").contains(type));

        // dict_name must be sent unchanged; description is the field that actually changes.
        JsonNode upd = send(put("/system/dict/type/update/" + id), Map.of("dict_name", "名称" + type, "description", "改"));
        assertEquals("改", upd.at("/data/description").asText());
        // 名称不可修改
        assertEquals(400, send(put("/system/dict/type/update/" + id), Map.of("dict_name", "别名")).path("code").asInt());
        // 类型编码不可重复：新建或改为已有编码均拒绝
        assertEquals(400, send(post("/system/dict/type/create"), Map.of("dict_name", "别名" + type, "dict_type", type))
                .path("code").asInt());
        // A second type with suffix x is created and then given the first type's code, which must
        // clash.
        assertEquals(400, send(put("/system/dict/type/update/" + createType(type + "x")),
                Map.of("dict_name", "名称" + type + "x", "dict_type", type)).path("code").asInt());

        // Status 1 is set in bulk by ids.
        send(patch("/system/dict/type/available/setting"), Map.of("ids", List.of(id), "status", "1"));
        assertEquals("1", asAdmin(get("/system/dict/type/detail/" + id)).at("/data/status").asText());

        List<Map<Integer, String>> rows = export("/system/dict/type/export", Map.of("dict_type", type));
        assertEquals(1, rows.size());
        // Column 2 of the type export holds dict_type.
        assertEquals(type, rows.get(0).get(2));

        // Delete takes a JSON list of ids; afterwards the detail endpoint reports 404.
        send(delete("/system/dict/type/delete"), List.of(id));
        assertEquals(404, asAdmin(get("/system/dict/type/detail/" + id)).path("code").asInt());
    }

    @Test
    void dictDataJobsAndCache() throws Exception {
        String type = "d" + System.nanoTime();
        createType(type);
        // a is an ordinary row; def is marked is_default, so deleting it is refused later.
        long a = send(post("/system/dict/data/create"),
                Map.of("dict_type", type, "dict_label", "甲", "dict_value", "a", "dict_sort", 1)).at("/data/id").asLong();
        long def = send(post("/system/dict/data/create"), Map.of("dict_type", type, "dict_label", "乙",
                "dict_value", "b", "dict_sort", 2, "is_default", true)).at("/data/id").asLong();
        String key = "system_dict:" + type;

        JsonNode byType = asAdmin(get("/system/dict/data/info/" + type));
        // Both rows must show through the API and in the cached list.
        assertEquals(2, byType.path("data").size());
        assertEquals(2, ((List<?>) redisTemplate.opsForValue().get(key)).size());

        send(put("/system/dict/data/update/" + a), Map.of("dict_label", "丙"));
        assertEquals("丙", asAdmin(get("/system/dict/data/detail/" + a)).at("/data/dict_label").asText());
        // Index 0 is row a, with dict_sort 1 against 2 for def. The info reply must show the new
        // label, not the old one.
        assertEquals("丙", asAdmin(get("/system/dict/data/info/" + type)).at("/data/0/dict_label").asText());

        // created_time takes two date-times joined by a comma. Yesterday to tomorrow covers the
        // rows just created, while a range in 2000 covers none.
        String range = LocalDate.now().minusDays(1) + " 00:00:00," + LocalDate.now().plusDays(1) + " 00:00:00";
        assertEquals(2, asAdmin(get("/system/dict/data/list").param("dict_type", type).param("created_time", range))
                .at("/data/total").asInt());
        assertEquals(0, asAdmin(get("/system/dict/data/list").param("dict_type", type)
                .param("created_time", "2000-01-01,2000-01-02")).at("/data/total").asInt());

        send(patch("/system/dict/data/available/setting"), Map.of("ids", List.of(a), "status", "1"));
        // The status change must also show in the info reply, at row a's place.
        assertEquals("1", asAdmin(get("/system/dict/data/info/" + type)).at("/data/0/status").asText());

        List<Map<Integer, String>> rows = export("/system/dict/data/export", Map.of("dict_type", type));
        assertEquals(2, rows.size());
        // Column 2 of the data export holds the label.
        assertEquals("丙", rows.get(0).get(2));

        // 默认项拒绝删除（整批不删），普通项可删并刷新缓存
        assertEquals(400, send(delete("/system/dict/data/delete"), List.of(a, def)).path("code").asInt());
        // Deleting a alone succeeds, and the cached list drops to the single default row.
        assertEquals(200, send(delete("/system/dict/data/delete"), List.of(a)).path("code").asInt());
        assertEquals(1, ((List<?>) redisTemplate.opsForValue().get(key)).size());
    }

    /**
     * Every row made here gets dict_sort 1.
     */
    private long createData(String type, String label, String value) throws Exception {
        return send(post("/system/dict/data/create"), Map.of("dict_type", type, "dict_label", label,
                "dict_value", value, "dict_sort", 1)).at("/data/id").asLong();
    }

    @Test
    void typeFormResentKeepsRowStatus() throws Exception {
        String type = "s" + System.nanoTime();
        long id = createType(type);
        long row = createData(type, "甲", "a");
        send(patch("/system/dict/data/available/setting"), Map.of("ids", List.of(row), "status", "1"));
        // Resends the whole type form, including status 0; the data row set to 1 above must keep
        // that value.
        send(put("/system/dict/type/update/" + id), Map.of("dict_name", "名称" + type, "dict_type", type,
                "status", "0", "description", "改"));
        assertEquals("1", asAdmin(get("/system/dict/data/detail/" + row)).at("/data/status").asText());
    }

    @Test
    void dataMovedIntoTypeWithSameLabelRefused() throws Exception {
        String a = "m" + System.nanoTime(), b = a + "b";
        createType(a);
        createType(b);
        createData(a, "甲", "a");
        long row = createData(b, "甲", "x");
        // Moving the row from b into a fails because a already has the label 甲, even though the
        // values differ.
        assertEquals(400, send(put("/system/dict/data/update/" + row), Map.of("dict_type", a)).path("code").asInt());
    }

    @Test
    void cacheFilledAtStart() {
        // The key must exist with no request made in this test; Boolean.TRUE.equals also covers
        // hasKey returning null.
        assertTrue(Boolean.TRUE.equals(redisTemplate.hasKey("system_dict:sys_normal_disable")));
    }
}
