/*
 * Integration tests for invitation codes managed by the super admin. generate returns the new code
 * strings in data, idOf finds each code's id through the list filter, and delete is checked
 * against one code marked used by a direct SQL update.
 */
package com.payment.platform.module.system.invite;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** 邀请码（仅超级管理员）：生成、列表、删除（已使用的拒绝删除） */
class InvitationCodeTest extends IntegrationTestBase {

    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    /**
     * Asserts that the filter matches exactly one code and that ADMIN created it, then returns the
     * code's id.
     */
    private long idOf(String code) throws Exception {
        JsonNode list = asAdmin(get("/system/invite/list").param("code", code));
        assertEquals(1, list.at("/data/total").asInt());
        assertEquals(ADMIN, list.at("/data/items/0/created_by").asText());
        return list.at("/data/items/0/id").asLong();
    }

    @Test
    void generateListDeleteAndUsedCodeRefused() throws Exception {
        // count 2 gives two code strings in data.
        JsonNode gen = send(post("/system/invite/generate"), Map.of("count", 2, "description", "测试"));
        assertEquals(2, gen.path("data").size(), gen.toString());
        long unused = idOf(gen.at("/data/0").asText());
        long used = idOf(gen.at("/data/1").asText());

        // Marks the second code as used directly in the table, since no endpoint here uses a code
        // up.
        jdbc.update("UPDATE sys_invitation_code SET status = '1', used_by = 1, used_time = now() WHERE id = ?", used);
        // A used code cannot be deleted, but the unused one can. The deleted code then drops out
        // of the list, while the used one stays with status 1.
        assertEquals(400, send(delete("/system/invite/delete"), List.of(used)).path("code").asInt());
        assertEquals(200, send(delete("/system/invite/delete"), List.of(unused)).path("code").asInt());
        assertEquals(0, asAdmin(get("/system/invite/list").param("code", gen.at("/data/0").asText()))
                .at("/data/total").asInt());
        assertEquals("1", asAdmin(get("/system/invite/list").param("code", gen.at("/data/1").asText()))
                .at("/data/items/0/status").asText());
    }

    @Test
    void nullDescriptionLikeAbsent() throws Exception {
        // An explicit null description and no count still yield one code, so a missing count means
        // 1 and null is handled like an absent field.
        JsonNode gen = asAdmin(post("/system/invite/generate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"description\":null}"));
        assertEquals(1, gen.path("data").size(), gen.toString());
    }
}
