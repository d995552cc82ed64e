package com.payment.platform.module.system.tenant;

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
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/** 租户：增（连同角色 2 的管理员）查改、启停、删除（有用户时拒绝，平台租户受保护） */
class TenantTest extends IntegrationTestBase {

    /**
     * Every admin write in this class sends a JSON body.
     */
    private JsonNode send(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return asAdmin(req.contentType(MediaType.APPLICATION_JSON).content(json(body)));
    }

    @Test
    void tenantJobs() throws Exception {
        // The tenant code is also the username of the admin user created with the tenant.
        String code = "tn" + System.nanoTime();
        JsonNode created = send(post("/system/tenant/create"), Map.of("name", "租户" + code, "code", code));
        assertEquals(200, created.path("code").asInt(), created.toString());
        long id = created.at("/data/id").asLong();
        // Creating the tenant also created a user in that tenant, linked to role 2.
        Map<String, Object> admin = jdbc.queryForMap(
                "SELECT u.tenant_id, ur.role_id FROM sys_user u JOIN sys_user_roles ur ON ur.user_id = u.id WHERE u.username = ?",
                code);
        assertEquals(id, ((Number) admin.get("tenant_id")).longValue());
        assertEquals(2L, ((Number) admin.get("role_id")).longValue());
        // 初始密码随机，只在创建应答中给出；租户编码不能当密码
        assertEquals(400, loginCode(code, code));
        // The admin_password from the create response is the only password that logs in.
        assertEquals(200, loginCode(code, created.at("/data/admin_password").asText()));

        assertEquals(1, asAdmin(get("/system/tenant/list").param("code", code)).at("/data/total").asInt());
        assertEquals("说明", send(put("/system/tenant/update/" + id), Map.of("description", "说明"))
                .at("/data/description").asText());
        // Status "1" disables; detail then reads "1".
        send(patch("/system/tenant/available/setting"), Map.of("ids", List.of(id), "status", "1"));
        assertEquals("1", asAdmin(get("/system/tenant/detail/" + id)).at("/data/status").asText());

        // 仍有用户时拒绝删除；清理用户后可删
        assertEquals(400, send(delete("/system/tenant/delete"), List.of(id)).path("code").asInt());
        // Role links go first, so no sys_user_roles row is left pointing at a removed user.
        jdbc.update("DELETE FROM sys_user_roles WHERE user_id IN (SELECT id FROM sys_user WHERE tenant_id = ?)", id);
        jdbc.update("DELETE FROM sys_user WHERE tenant_id = ?", id);
        assertEquals(200, send(delete("/system/tenant/delete"), List.of(id)).path("code").asInt());
        assertEquals(404, asAdmin(get("/system/tenant/detail/" + id)).path("code").asInt());
    }

    @Test
    void platformTenantProtected() throws Exception {
        // Tenant 1 is the platform tenant: delete, status change and code change are all refused,
        // and its status stays "0".
        assertEquals(400, send(delete("/system/tenant/delete"), List.of(1)).path("code").asInt());
        assertEquals(400, send(patch("/system/tenant/available/setting"), Map.of("ids", List.of(1), "status", "1"))
                .path("code").asInt());
        assertEquals(400, send(put("/system/tenant/update/1"), Map.of("code", "other")).path("code").asInt());
        assertEquals("0", asAdmin(get("/system/tenant/detail/1")).at("/data/status").asText());
    }

    @Test
    void tenantAdminRefused() throws Exception {
        Tenant t = newTenant("tr");
        // A tenant admin is refused tenant management with 403, both reading and creating.
        assertEquals(403, as(t.token(), get("/system/tenant/list")).path("code").asInt());
        assertEquals(403, as(t.token(), post("/system/tenant/create").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("name", "x", "code", "x" + System.nanoTime())))).path("code").asInt());
    }
}
