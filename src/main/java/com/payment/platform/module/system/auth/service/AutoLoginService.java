/*
 * Issues and redeems short-lived one-time tokens that sign a chosen active user in without a
 * password. getAutoLoginUsers lists candidates. createAutoLoginToken stores a random token in
 * Redis for 300 seconds as JSON holding the user id. autoLogin looks that token up, rechecks the
 * user, deletes the token and builds the same JWT pair and per-session Redis keys that
 * AuthService's logins write. autoLogin succeeds only for a token created earlier that has neither
 * expired nor been redeemed.
 */
package com.payment.platform.module.system.auth.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.BaseEntity;
import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.utils.JwtUtils;
import com.payment.platform.core.security.SessionInfo;
import com.payment.platform.module.system.auth.dto.LoginResponse;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 免密登录服务
 */
@Service
@RequiredArgsConstructor
public class AutoLoginService {

    private static final Logger log = LoggerFactory.getLogger(AutoLoginService.class);

    private final UserMapper userMapper;
    private final RedisTemplate<String, Object> redisTemplate;
    private final AuthService authService;
    private final JwtUtils jwtUtils;

    /**
     * The Redis key is this prefix plus the raw token: token 'abc' is stored under
     * 'fastapiadmin:auto_login:abc'.
     */
    private static final String AUTO_LOGIN_PREFIX = "fastapiadmin:auto_login:";
    /**
     * Lifetime of an unredeemed token in seconds, i.e. 5 minutes.
     */
    private static final int TOKEN_EXPIRE_SECONDS = 300;

    /**
     * Shared Jackson mapper with default settings, used both to write and to read the token JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 获取免密登录用户列表
     *
     * 返回所有活跃状态（status=0）的用户，按 id 升序排列。
     *
     * @return 用户摘要列表
     */
    public List<Map<String, Object>> getAutoLoginUsers() {
        // Status '0' selects active users, the counterpart of the '1' that the login checks
        // reject.
        List<UserEntity> users = userMapper.selectList(new LambdaQueryWrapper<UserEntity>()
                .eq(BaseEntity::getStatus, "0")
                .orderByAsc(BaseEntity::getId));

        List<Map<String, Object>> result = new ArrayList<>();
        for (UserEntity user : users) {
            // LinkedHashMap keeps the keys in the order id, username, name, avatar when
            // serialized.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", user.getId());
            m.put("username", user.getUsername());
            m.put("name", user.getName());
            m.put("avatar", user.getAvatar());
            result.add(m);
        }
        return result;
    }

    /**
     * 创建免密登录 Token 并返回用户信息
     *
     * 生成的 Token 存入 Redis 缓存，TTL 为 5 分钟。
     *
     * @param userId 目标用户 ID
     * @return 包含 token 和 user 信息的 Map
     */
    public Map<String, Object> createAutoLoginToken(Long userId) {
        UserEntity user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException(400, "用户不存在");
        }
        // Stopped users are refused before any token exists, so no Redis entry is created for
        // them.
        if ("1".equals(user.getStatus())) {
            throw new BusinessException(403, "用户已被停用");
        }

        String token = UUID.randomUUID().toString();
        String tokenKey = AUTO_LOGIN_PREFIX + token;

        // 存入 Redis，TTL 5 分钟
        Map<String, Object> tokenData = new LinkedHashMap<>();
        tokenData.put("user_id", user.getId());
        tokenData.put("username", user.getUsername());
        tokenData.put("created_at", OffsetDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

        try {
            // The map is stored as a JSON string, which is why autoLogin reads it back with
            // toString and readValue; the Duration sets the 300-second expiry.
            redisTemplate.opsForValue().set(tokenKey, MAPPER.writeValueAsString(tokenData), Duration.ofSeconds(TOKEN_EXPIRE_SECONDS));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("免登录Token序列化失败", e);
        }

        log.info("创建免登录Token成功,用户:{}", user.getUsername());

        Map<String, Object> userInfo = new LinkedHashMap<>();
        userInfo.put("id", user.getId());
        userInfo.put("username", user.getUsername());
        userInfo.put("name", user.getName());
        userInfo.put("avatar", user.getAvatar());

        Map<String, Object> result = new LinkedHashMap<>();
        // Only this raw token is needed to call autoLogin; the user map is for display.
        result.put("token", token);
        result.put("user", userInfo);
        return result;
    }

    /**
     * 免密登录（使用免登录 Token）
     *
     * 验证 Token 有效后立即删除（一次性），然后为目标用户生成 JWT 双令牌。
     *
     * @param token 免登录 Token
     * @param ip 客户端 IP 地址
     * @param userAgent User-Agent 请求头
     * @return 登录响应
     */
    public LoginResponse autoLogin(String token, String ip, String userAgent) {
        String tokenKey = AUTO_LOGIN_PREFIX + token;

        // 1. 从 Redis 获取并验证 Token
        Object stored = redisTemplate.opsForValue().get(tokenKey);
        if (stored == null) {
            throw new BusinessException(400, "免登录Token已过期或无效");
        }

        Map<String, Object> tokenData;
        try {
            // Unparseable content gets the same 400 message as a missing or expired token.
            tokenData = MAPPER.readValue(stored.toString(), Map.class);
        } catch (JsonProcessingException e) {
            throw new BusinessException(400, "免登录Token已过期或无效");
        }

        Object userIdObj = tokenData.get("user_id");
        if (userIdObj == null) {
            throw new BusinessException(400, "免登录Token已过期或无效");
        }
        // Going through toString accepts whichever numeric type Jackson produced for user_id,
        // Integer for small ids or Long for large ones.
        Long userId = Long.valueOf(userIdObj.toString());

        // 2. 查找目标用户
        UserEntity user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException(400, "用户不存在");
        }
        // Status '1' is rejected as in AuthService; this and the missing-user case throw before
        // the deletion below, so the token then stays until its 300-second TTL ends.
        if ("1".equals(user.getStatus())) {
            throw new BusinessException(403, "用户已被停用");
        }

        // 3. 删除已使用的 Token（一次性消费）
        redisTemplate.delete(tokenKey);

        // 4. 生成 JWT 双令牌
        String sessionId = UUID.randomUUID().toString();

        String os = "";
        String browser = "";
        if (StrUtil.isNotBlank(userAgent)) {
            try {
                UserAgent ua = UserAgentUtil.parse(userAgent);
                os = ua.getOs() != null ? ua.getOs().getName() : "";
                browser = ua.getBrowser() != null ? ua.getBrowser().getName() : "";
            } catch (Exception e) {
                log.debug("User-Agent 解析失败: {}", e.getMessage());
            }
        }

        String resolvedIp = StrUtil.blankToDefault(ip, "127.0.0.1");

        // Unlike AuthService, loginTime is the current time and lastLogin is neither read nor
        // updated; the login type is fixed to 'auto'.
        SessionInfo sessionInfo = SessionInfo.builder()
                .sessionId(sessionId)
                .userId(user.getId())
                .name(user.getName())
                .userName(user.getUsername())
                .ipaddr(resolvedIp)
                .loginLocation("")
                .os(os)
                .browser(browser)
                .loginTime(OffsetDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                .loginType("auto")
                .tenantId(user.getTenantId())
                .build();

        String sessionInfoJson = sessionInfo.toJson();

        long accessExpireSec = jwtUtils.getAccessTokenExpireSeconds();
        long refreshExpireSec = jwtUtils.getRefreshTokenExpireSeconds();

        String accessToken = jwtUtils.createAccessToken(sessionInfoJson, false);
        String refreshToken = jwtUtils.createRefreshToken(sessionInfoJson, true);

        // Keys and TTLs match those AuthService writes, so its refreshToken and logout handle
        // these sessions the same way.
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sessionId,
                accessToken,
                Duration.ofSeconds(accessExpireSec));
        redisTemplate.opsForValue().set(
                RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sessionId,
                refreshToken,
                Duration.ofSeconds(refreshExpireSec));

        log.info("用户{}免登录成功", user.getUsername());

        return new LoginResponse(accessToken, refreshToken, "bearer", accessExpireSec);
    }
}
