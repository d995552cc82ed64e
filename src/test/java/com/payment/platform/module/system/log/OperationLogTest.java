/*
 * Checks that an admin request gets logged. A GET to a notice detail path, made unique with
 * nanoTime, is written to the operation log. The test then finds the entry by path and method,
 * reads it back, exports it to xlsx and deletes it. The path need not point to a real notice; only
 * the logged request matters.
 */
package com.payment.platform.module.system.log;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** 操作日志：拦截器写入、筛选列表、详情、导出（时间列以文本写出）、删除 */
class OperationLogTest extends IntegrationTestBase {

    @Test
    void operationLogJobs() throws Exception {
        String path = "/system/notice/detail/" + System.nanoTime();
        asAdmin(get(path));

        // The unique path makes the filter match exactly one entry.
        JsonNode list = asAdmin(get("/system/log/list").param("request_path", path).param("request_method", "GET"));
        assertEquals(1, list.at("/data/total").asInt(), list.toString());
        long id = list.at("/data/items/0/id").asLong();
        JsonNode detail = asAdmin(get("/system/log/detail/" + id));
        // This request is logged with type 2 and created_id 1, the admin user.
        assertEquals(2, detail.at("/data/type").asInt());
        assertEquals(1, detail.at("/data/created_id").asLong());

        byte[] xlsx = mvc.perform(post("/system/log/export").param("request_path", path)
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse().getContentAsByteArray();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().doReadSync();
        assertEquals(1, rows.size());
        // Column 2 holds the request path, and column 14 holds a time value that must be written
        // as non-blank text.
        assertEquals(path, rows.get(0).get(2));
        assertFalse(rows.get(0).get(14).isBlank());

        asAdmin(delete("/system/log/delete").contentType(MediaType.APPLICATION_JSON).content(json(List.of(id))));
        assertEquals(404, asAdmin(get("/system/log/detail/" + id)).path("code").asInt());
    }
}
