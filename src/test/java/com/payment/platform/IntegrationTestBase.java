/*
 * Shared setup for HTTP-level integration tests. The Alipay gateway stub starts once, when the
 * class loads, and DynamicPropertySource points the alipay and SMS settings at its port before the
 * Spring context starts. Helper methods log in, cache tokens per username, add bearer headers and
 * parse response bodies as JSON for the subclasses.
 */
package com.payment.platform;

import alipay.AlipayGatewayStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 集成测试基类：真实 PostgreSQL（库 payment_test）与 Redis（库 1），经 MockMvc 调用接口；
 * 支付宝网关与短信替身（stubs/alipay）在进程内启动于空闲端口。
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTestBase {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "admin123";

    /**
     * Static, so tokens are reused across every test class in the JVM; the key is the username
     * alone, so a later call with another password still returns the cached token.
     */
    private static final Map<String, String> TOKENS = new HashMap<>();

    /** 支付宝网关 / 短信服务替身，所有测试共用一个实例 */
    protected static final AlipayGatewayStub ALIPAY = AlipayGatewayStub.start(0);

    /**
     * Port 0 lets the stub choose a free port, which is read back when the properties are
     * resolved.
     */
    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) {
        registry.add("alipay.server-url", () -> "http://127.0.0.1:" + ALIPAY.port() + "/gateway.do");
        registry.add("alipay.alipay-public-key", ALIPAY::publicKeyBase64);
        registry.add("alipay.app-private-key", AlipayGatewayStub::appPrivateKeyBase64);
        // The SMS endpoint is given as host:port without a scheme.
        registry.add("aliyun.sms.endpoint", () -> "127.0.0.1:" + ALIPAY.port());
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected JdbcTemplate jdbc;

    /** 以用户名密码登录（/system/auth/login/mini）并返回 access token，同一用户复用 */
    protected String token(String username, String password) throws Exception {
        String cached = TOKENS.get(username);
        if (cached != null) {
            return cached;
        }
        JsonNode body = call(post("/system/auth/login/mini").contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(Map.of("username", username, "password", password))));
        // A response without an access_token gives an empty string, which is cached like any other
        // value.
        String token = body.path("data").path("access_token").asText();
        TOKENS.put(username, token);
        return token;
    }

    /** 以用户名密码调用 /system/auth/login/mini，返回应答的 code */
    protected int loginCode(String username, String password) throws Exception {
        // Bypasses the token cache, so wrong passwords can be checked against the response code.
        return call(post("/system/auth/login/mini").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", username, "password", password)))).path("code").asInt();
    }

    protected String adminToken() throws Exception {
        return token(ADMIN, ADMIN_PASSWORD);
    }

    /** 以超级管理员身份发起请求，返回响应体 JSON */
    protected JsonNode asAdmin(MockHttpServletRequestBuilder request) throws Exception {
        return call(request.header("Authorization", "Bearer " + adminToken()));
    }

    /** 发起请求并解析响应体 JSON */
    protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String content = mvc.perform(request).andReturn().getResponse().getContentAsString();
        // An empty body is parsed as {} so that path() lookups return missing nodes instead of
        // failing.
        return objectMapper.readTree(content.isEmpty() ? "{}" : content);
    }

    /** 新建租户（经 /system/tenant/create），其管理员为角色 2，用户名为租户编码，初始密码取自创建应答 */
    protected record Tenant(long id, String token) {
    }

    protected Tenant newTenant(String codePrefix) throws Exception {
        // The nanoTime suffix keeps tenant codes unique across runs against the same database.
        String code = codePrefix + System.nanoTime();
        JsonNode data = asAdmin(post("/system/tenant/create").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("name", "租户" + code, "code", code)))).path("data");
        // The new tenant's admin logs in with the tenant code as username and the admin_password
        // from the create response.
        return new Tenant(data.path("id").asLong(), token(code, data.path("admin_password").asText()));
    }

    /** 以指定 token 发起请求，返回响应体 JSON */
    protected JsonNode as(String token, MockHttpServletRequestBuilder request) throws Exception {
        return call(request.header("Authorization", "Bearer " + token));
    }

    protected String json(Object value) throws Exception {
        return objectMapper.writeValueAsString(value);
    }
}
