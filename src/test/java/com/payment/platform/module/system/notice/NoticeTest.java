/*
 * Integration tests for notices. noticeJobs takes one notice with a nanoTime title through create,
 * duplicate-title refusal, detail, list, update, status change, xlsx export and delete.
 * availableWithoutLogin checks that the available list answers without an admin token. It deletes
 * its notice at the end so the notice does not stay in the table.
 */
package com.payment.platform.module.system.notice;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** 公告：免登录可用列表、增删改查、启停、导出（时间列以文本写出） */
class NoticeTest extends IntegrationTestBase {

    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    @Test
    void noticeJobs() throws Exception {
        String title = "公告" + System.nanoTime();
        JsonNode created = send(post("/system/notice/create"),
                Map.of("notice_title", title, "notice_type", "1", "notice_content", "内容"));
        assertEquals(200, created.path("code").asInt(), created.toString());
        long id = created.at("/data/id").asLong();
        // A second notice with the same title is refused with 400, even when only the title is
        // sent.
        assertEquals(400, send(post("/system/notice/create"), Map.of("notice_title", title)).path("code").asInt());

        assertEquals("内容", asAdmin(get("/system/notice/detail/" + id)).at("/data/notice_content").asText());
        assertEquals(1, asAdmin(get("/system/notice/list").param("notice_title", title)).at("/data/total").asInt());
        // Update sends only notice_content and gets the updated notice back in data.
        assertEquals("新内容", send(put("/system/notice/update/" + id), Map.of("notice_content", "新内容"))
                .at("/data/notice_content").asText());

        send(patch("/system/notice/available/setting"), Map.of("ids", List.of(id), "status", "1"));
        assertEquals("1", asAdmin(get("/system/notice/detail/" + id)).at("/data/status").asText());

        // Export takes the filter as request parameters, not as a JSON body like the dict export.
        byte[] xlsx = mvc.perform(post("/system/notice/export").param("notice_title", title)
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse().getContentAsByteArray();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).sheet().doReadSync();
        assertEquals(1, rows.size());
        // Column 1 holds the title; column 6 is a time column that must come out as non-blank
        // text.
        assertEquals(title, rows.get(0).get(1));
        assertFalse(rows.get(0).get(6).isBlank());

        send(delete("/system/notice/delete"), List.of(id));
        assertEquals(404, asAdmin(get("/system/notice/detail/" + id)).path("code").asInt());
    }

    @Test
    void availableWithoutLogin() throws Exception {
        String title = "可用" + System.nanoTime();
        // A title alone is enough to create a notice.
        long id = send(post("/system/notice/create"), Map.of("notice_title", title)).at("/data/id").asLong();
        // Sent through call, so this request adds no Authorization header.
        JsonNode available = call(get("/system/notice/available"));
        assertEquals(200, available.path("code").asInt(), available.toString());
        // Checks for at least one notice, not exactly one, since other available notices may
        // already exist.
        assertTrue(available.at("/data/total").asInt() >= 1);
        send(delete("/system/notice/delete"), List.of(id));
    }
}
