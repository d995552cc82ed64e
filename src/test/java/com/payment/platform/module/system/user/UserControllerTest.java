package com.payment.platform.module.system.user;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.IntegrationTestBase;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * 用户接口：当前用户信息、用户管理、密码、个人资料与头像、注册、Excel、操作日志、权限
 */
class UserControllerTest extends IntegrationTestBase {

    /**
     * Every test user is created with this password, and logins use it.
     */
    private static final String PWD = "Passw0rd!";

    /** 管理员新建用户（角色 1，无菜单权限），返回其 ID */
    private long createUser(String username, Map<String, Object> extra) throws Exception {
        // HashMap so extra can override defaults such as role_ids, or add fields like dept_id.
        // Status "0" is enabled.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("username", username, "password", PWD,
                "name", "测试" + username, "status", "0", "role_ids", List.of(1)));
        body.putAll(extra);
        JsonNode created = asAdmin(jsonBody(post("/system/user/create"), body));
        // Setup stops here, showing the response, if creation is refused.
        assertThat(created.path("code").asInt()).as(created.toString()).isEqualTo(200);
        return created.path("data").path("id").asLong();
    }

    /**
     * Sets the JSON content type and serialises body for any request builder.
     */
    private MockHttpServletRequestBuilder jsonBody(MockHttpServletRequestBuilder request, Object body)
            throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    @Test
    void currentInfoHasRolesPermissionsAndMenus() throws Exception {
        JsonNode admin = asAdmin(get("/system/user/current/info")).path("data");
        assertThat(admin.path("username").asText()).isEqualTo(ADMIN);
        assertThat(admin.path("menus").isArray()).isTrue();

        String username = "info" + System.nanoTime();
        // Overriding role 1 with role 2 must bring the tenant_admin role, its permissions and the
        // Enterprise menu route.
        createUser(username, Map.of("role_ids", List.of(2)));
        JsonNode info = as(token(username, PWD), get("/system/user/current/info")).path("data");
        assertThat(info.path("roles").findValuesAsText("code")).contains("tenant_admin");
        assertThat(info.path("permissions").toString()).contains("module_payment:enterprise:delete");
        assertThat(info.path("menus").findValuesAsText("route_name")).contains("Enterprise");
    }

    @Test
    void userAdminCreateListDetailUpdateDisableDelete() throws Exception {
        String suffix = String.valueOf(System.nanoTime());
        // Department and position rows are inserted directly; RETURNING id gives their keys for
        // the create call.
        Long deptId = jdbc.queryForObject("INSERT INTO sys_dept (name) VALUES (?) RETURNING id", Long.class,
                "部门" + suffix);
        Long positionId = jdbc.queryForObject("INSERT INTO sys_position (name) VALUES (?) RETURNING id",
                Long.class, "岗位" + suffix);
        String username = "crud" + suffix;
        long id = createUser(username, Map.of("dept_id", deptId, "position_ids", List.of(positionId)));

        JsonNode page = asAdmin(get("/system/user/list").param("username", username)).path("data");
        assertThat(page.path("total").asInt()).isEqualTo(1);
        assertThat(page.path("items").get(0).path("id").asLong()).isEqualTo(id);
        // The new user is enabled, so a status "1" filter finds nothing; created_time takes
        // "start,end", and a range in 2000 excludes the user.
        assertThat(asAdmin(get("/system/user/list").param("username", username).param("status", "1"))
                .path("data").path("total").asInt()).isZero();
        assertThat(asAdmin(get("/system/user/list").param("username", username)
                .param("created_time", "2000-01-01 00:00:00,2000-01-02 00:00:00")).path("data").path("total").asInt())
                .isZero();

        JsonNode detail = asAdmin(get("/system/user/detail/" + id)).path("data");
        assertThat(detail.path("dept_id").asLong()).isEqualTo(deptId);
        // Role 1 resolves to the single role code "common".
        assertThat(detail.path("roles").findValuesAsText("code")).containsExactly("common");
        assertThat(detail.path("positions").findValuesAsText("name")).containsExactly("岗位" + suffix);

        // Update replaces the role list with role 2; the answer carries the new name.
        JsonNode updated = asAdmin(jsonBody(put("/system/user/update/" + id),
                Map.of("username", username, "name", "改名" + suffix, "role_ids", List.of(2))));
        assertThat(updated.path("data").path("name").asText()).isEqualTo("改名" + suffix);

        // 停用后不能登录，启用后可以
        asAdmin(jsonBody(patch("/system/user/available/setting"), Map.of("ids", List.of(id), "status", "1")));
        // A disabled user gets 403, not the 400 of a wrong password.
        assertThat(loginCode(username, PWD)).isEqualTo(403);
        asAdmin(jsonBody(patch("/system/user/available/setting"), Map.of("ids", List.of(id), "status", "0")));
        assertThat(loginCode(username, PWD)).isEqualTo(200);

        // 启用中的用户不能删除，停用后可以
        assertThat(asAdmin(jsonBody(delete("/system/user/delete"), List.of(id))).path("code").asInt())
                .isEqualTo(400);
        // Disable again, since only a disabled user may be deleted.
        asAdmin(jsonBody(patch("/system/user/available/setting"), Map.of("ids", List.of(id), "status", "1")));
        assertThat(asAdmin(jsonBody(delete("/system/user/delete"), List.of(id))).path("code").asInt())
                .isEqualTo(200);
        assertThat(asAdmin(get("/system/user/list").param("username", username)).path("data").path("total")
                .asInt()).isZero();
    }

    @Test
    void createRefusesDuplicateUsername() throws Exception {
        String username = "dup" + System.nanoTime();
        createUser(username, Map.of());
        // A second create with a taken username is refused even with only that field sent.
        JsonNode again = asAdmin(jsonBody(post("/system/user/create"), Map.of("username", username)));
        assertThat(again.path("code").asInt()).isEqualTo(400);
    }

    @Test
    void passwordsChangeResetForget() throws Exception {
        String username = "pwd" + System.nanoTime();
        // A unique mobile: 137 plus the last eight digits of nanoTime, zero-padded; 123456789012
        // gives 56789012, so "13756789012", and 42 gives "13700000042".
        String mobile = "137" + String.format("%08d", System.nanoTime() % 100_000_000L);
        long id = createUser(username, Map.of("mobile", mobile));
        String access = token(username, PWD);

        JsonNode wrongOld = as(access, jsonBody(put("/system/user/current/password/change"),
                Map.of("old_pwd", "bad", "new_pwd", "New1pass")));
        // A wrong old password gives any code but 200, and the password stays unchanged.
        assertThat(wrongOld.path("code").asInt()).isNotEqualTo(200);
        as(access, jsonBody(put("/system/user/current/password/change"), Map.of("old_pwd", PWD, "new_pwd", "New1pass")));
        assertThat(loginCode(username, "New1pass")).isEqualTo(200);

        // The admin reset needs no old password.
        asAdmin(jsonBody(put("/system/user/reset/password"), Map.of("id", id, "new_pwd", "Reset2pass")));
        assertThat(loginCode(username, "Reset2pass")).isEqualTo(200);

        // 忘记密码须凭发到本人手机号的短信验证码
        assertThat(call(jsonBody(post("/system/user/forget/password"), Map.of("username", username,
                "new_password", "Forget3"))).path("code").asInt()).isEqualTo(400);
        // The SMS parameters sent to this mobile are a JSON string; its code field is the
        // verification code the reset requires.
        call(jsonBody(post("/system/auth/sms-code"), Map.of("mobile", mobile)));
        String code = objectMapper.readTree(ALIPAY.lastSmsParam(mobile)).path("code").asText();
        call(jsonBody(post("/system/user/forget/password"), Map.of("username", username, "new_password", "Forget3",
                "code", code)));
        assertThat(loginCode(username, "Forget3")).isEqualTo(200);
        // After the reset the previous password fails with 400.
        assertThat(loginCode(username, "Reset2pass")).isEqualTo(400);
        // 超级管理员的密码不能经“忘记密码”重置
        assertThat(call(jsonBody(post("/system/user/forget/password"), Map.of("username", ADMIN, "new_password",
                "x"))).path("code").asInt()).isEqualTo(400);
    }

    @Test
    void profileUpdateAndAvatarUploadIsServed() throws Exception {
        String username = "me" + System.nanoTime();
        createUser(username, Map.of());
        String access = token(username, PWD);

        // HashMap because Map.of rejects null; email sent as an explicit null is stored as null,
        // not skipped.
        Map<String, Object> profile = new java.util.HashMap<>(Map.of("name", "新昵称", "gender", "2"));
        profile.put("email", null);
        JsonNode me = as(access, jsonBody(put("/system/user/current/info/update"), profile));
        assertThat(me.path("data").path("name").asText()).isEqualTo("新昵称");
        assertThat(me.path("data").path("email").isNull()).isTrue();
        // 头像只收图片
        assertThat(as(access, multipart("/system/user/current/avatar/upload")
                .file(new MockMultipartFile("file", "a.html", "text/html", "<p>".getBytes()))).path("code").asInt())
                .isEqualTo(400);

        // Only the first four bytes match the PNG signature; the rest is filler, and the served
        // file must return these bytes unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        JsonNode uploaded = as(access, multipart("/system/user/current/avatar/upload")
                .file(new MockMultipartFile("file", "a.png", "image/png", png)));
        String url = uploaded.path("data").path("file_url").asText();
        // The returned URL is served under /static/upload/ without a token and becomes the user's
        // avatar.
        assertThat(url).startsWith("/static/upload/");
        assertThat(mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray()).isEqualTo(png);
        assertThat(as(access, get("/system/user/current/info")).path("data").path("avatar").asText()).isEqualTo(url);
    }

    @Test
    void registerUsesUpInvitationCode() throws Exception {
        String code = "INV" + System.nanoTime();
        // Status '0' marks the inserted code unused.
        jdbc.update("INSERT INTO sys_invitation_code (code, status) VALUES (?, '0')", code);
        Map<String, Object> body = Map.of("username", "reg" + code, "password", PWD, "invite_code", code);

        assertThat(call(jsonBody(post("/system/user/register"), body)).path("code").asInt()).isEqualTo(200);
        // Registering consumes the code: its status is no longer '0'.
        assertThat(jdbc.queryForObject("SELECT status FROM sys_invitation_code WHERE code = ?", String.class, code))
                .isNotEqualTo("0");
        assertThat(loginCode("reg" + code, PWD)).isEqualTo(200);

        // A used code and an unknown code are both refused, and neither attempt creates a user.
        JsonNode used = call(jsonBody(post("/system/user/register"),
                Map.of("username", "reg2" + code, "password", PWD, "invite_code", code)));
        assertThat(used.path("code").asInt()).isEqualTo(400);
        JsonNode unknown = call(jsonBody(post("/system/user/register"),
                Map.of("username", "reg3" + code, "password", PWD, "invite_code", "NO" + code)));
        assertThat(unknown.path("code").asInt()).isEqualTo(400);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM sys_user WHERE username IN (?, ?)", Integer.class,
                "reg2" + code, "reg3" + code)).isZero();
    }

    @Test
    void excelExportTemplateAndImport() throws Exception {
        // Filtered to the admin; an xlsx file is a zip archive, so it starts with "PK".
        byte[] export = mvc.perform(jsonBody(post("/system/user/export"), Map.of("username", ADMIN))
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(export, 0, 2)).isEqualTo("PK");
        // headRowNumber(0) keeps the header as row 0, so row 0 holds the column titles and row 1
        // the admin.
        List<Map<Integer, String>> rows = EasyExcel.read(new java.io.ByteArrayInputStream(export)).sheet()
                .headRowNumber(0).doReadSync();
        assertThat(rows.get(0).values()).contains("用户名称");
        assertThat(rows.get(1).values()).contains(ADMIN);

        byte[] template = mvc.perform(get("/system/user/import/template")
                .header("Authorization", "Bearer " + adminToken())).andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(template, 0, 2)).isEqualTo("PK");

        String username = "imp" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The department number as "3.0" must import as dept_id 3, "女" as gender "2"; the blank
        // email and mobile cells are sent as empty strings.
        EasyExcel.write(out).head(List.of(List.of("部门编号"), List.of("账号"), List.of("昵称"), List.of("邮箱"),
                List.of("手机号"), List.of("性别"), List.of("状态"))).sheet("用户")
                .doWrite(List.of(List.of("3.0", username, "导入用户", "", "", "女", "正常")));
        JsonNode imported = asAdmin(multipart("/system/user/import/data")
                .file(new MockMultipartFile("file", "users.xlsx", "application/octet-stream", out.toByteArray())));
        assertThat(imported.path("code").asInt()).isEqualTo(200);
        assertThat(jdbc.queryForMap("SELECT name, gender, dept_id FROM sys_user WHERE username = ?", username))
                .containsEntry("name", "导入用户").containsEntry("gender", "2").containsEntry("dept_id", 3L);
        // The imported user cannot log in with the password "123456".
        assertThat(loginCode(username, "123456")).isEqualTo(400);
    }

    @Test
    void permissionRefusedWithoutMenuPermission() throws Exception {
        String username = "noperm" + System.nanoTime();
        createUser(username, Map.of());
        // The enterprise id does not exist, yet the answer is 403: the permission check refuses
        // role 1 with both HTTP status and body code 403.
        var response = mvc.perform(post("/payment/enterprise/E" + System.nanoTime() + "/delete")
                .header("Authorization", "Bearer " + token(username, PWD))).andReturn().getResponse();
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(objectMapper.readTree(response.getContentAsString()).path("code").asInt()).isEqualTo(403);
        // 未登录时为 401 JSON
        var anonymous = mvc.perform(get("/system/user/list")).andReturn().getResponse();
        assertThat(anonymous.getStatus()).isEqualTo(401);
        assertThat(objectMapper.readTree(anonymous.getContentAsString()).path("code").asInt()).isEqualTo(401);
    }
}
