/*
 * Tests the online-session monitor endpoints against Redis. fakeSession plants access_token
 * entries signed with the app's JWT secret, which lets the list be filtered and paged. freshLogin
 * creates a separate admin session that can be kicked or cleared without touching the shared admin
 * token. clearAllLogsEveryoneOut takes a snapshot of Redis first, because clearing removes every
 * session.
 */
package com.payment.platform.module.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.payment.platform.common.utils.JwtUtils;
import com.payment.platform.core.security.SessionInfo;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 在线用户：列表（过滤、分页、总数）、踢出、全部下线
 */
class OnlineUserTest extends MonitorTestSupport {

    @Autowired
    private JwtUtils jwtUtils;

    /**
     * This is the HMAC secret the app verifies with, so planted tokens parse as genuine.
     */
    @Value("${jwt.secret}")
    private String secret;

    @Test
    void listFiltersPagesAndTotalMatches() throws Exception {
        // The nanoTime suffix keeps the username unique, so the filter matches only the three
        // sessions planted here.
        String name = "online" + System.nanoTime();
        fakeSession(name, 1);
        fakeSession(name, 1);
        // This session is still listed: its Redis entry lives 5 minutes although the token's exp
        // is 60 seconds past, which makes the total 3.
        fakeSession(name, -60);  // JWT 已过期但会话仍在（滑动过期）

        // The upper-cased name still matches all three sessions, so the username filter ignores
        // case. With page_size 2, page 1 holds 2 items with has_next true, and page 2 holds the
        // remaining 1.
        JsonNode page = asAdmin(get("/monitor/online/list").param("username", name.toUpperCase())
                .param("page_size", "2")).path("data");
        assertThat(page.path("items")).hasSize(2);
        assertThat(page.path("total").asLong()).isEqualTo(3);
        assertThat(page.path("has_next").asBoolean()).isTrue();
        assertThat(page.path("items").get(0).path("ip").asText()).isEqualTo("127.0.0.1");

        JsonNode second = asAdmin(get("/monitor/online/list").param("username", name)
                .param("page_no", "2").param("page_size", "2")).path("data");
        assertThat(second.path("items")).hasSize(1);

        // An IP filter that matches none of the three sessions gives no items and a total of 0.
        JsonNode none = asAdmin(get("/monitor/online/list").param("username", name).param("ip", "no-such-ip"))
                .path("data");
        assertThat(none.path("items")).isEmpty();
        assertThat(none.path("total").asLong()).isZero();
    }

    @Test
    void kickedSessionTokenIsRefused() throws Exception {
        String token = freshLogin();
        // The JWT subject is the SessionInfo JSON, which carries the session id that the delete
        // endpoint takes.
        String sid = SessionInfo.fromJson(jwtUtils.getSub(token)).getSessionId();
        assertThat(call(get("/monitor/online/list").header("Authorization", "Bearer " + token))
                .path("code").asInt()).isEqualTo(200);

        asAdmin(delete("/monitor/online/delete").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("session_id", sid))));
        assertThat(call(get("/monitor/online/list").header("Authorization", "Bearer " + token))
                .path("code").asInt()).isNotEqualTo(200);
        // Kicking a session also removes its refresh_token entry, besides rejecting its access
        // token.
        assertThat(stringRedis.hasKey("refresh_token:" + sid)).isFalse();
    }

    @Test
    void clearAllLogsEveryoneOut() throws Exception {
        Map<String, Object[]> saved = snapshotRedis();
        try {
            String token = freshLogin();
            // The caller's own token is logged out by the clear as well, as the last check shows.
            assertThat(call(delete("/monitor/online/clear").header("Authorization", "Bearer " + token))
                    .path("code").asInt()).isEqualTo(200);
            assertThat(stringRedis.keys("access_token:*")).isEmpty();
            assertThat(stringRedis.keys("refresh_token:*")).isEmpty();
            assertThat(call(get("/monitor/online/list").header("Authorization", "Bearer " + token))
                    .path("code").asInt()).isNotEqualTo(200);
        } finally {
            restoreRedis(saved);
        }
    }

    /** 以指定用户名写入一个会话；expireSeconds 为负时 JWT 已过期 */
    private void fakeSession(String username, long expireSeconds) throws Exception {
        // The token is stored JSON-encoded under access_token:<sid>. For example, expireSeconds 1
        // sets exp one second ahead and -60 sets it one minute back, while the Redis entry always
        // lasts 5 minutes.
        String sid = UUID.randomUUID().toString();
        String sub = SessionInfo.builder().sessionId(sid).userId(1L).userName(username)
                .ipaddr("127.0.0.1").loginTime("2024-01-01T10:00:00").build().toJson();
        String jwt = Jwts.builder().subject(sub).issuedAt(new Date())
                .expiration(new Date(System.currentTimeMillis() + expireSeconds * 1000L))
                .claim("is_refresh", false).signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact();
        stringRedis.opsForValue().set("access_token:" + sid, json(jwt), Duration.ofMinutes(5));
    }

    /**
     * Logs in through /system/auth/login/mini as ADMIN and returns data.access_token, which gives
     * the test a session apart from the shared one.
     */
    private String freshLogin() throws Exception {
        return call(post("/system/auth/login/mini").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", ADMIN, "password", ADMIN_PASSWORD))))
                .path("data").path("access_token").asText();
    }
}
