/*
 * Authenticates API requests from a JWT before Spring Security's authorization checks. The token
 * comes from a Bearer header or a token query parameter; its signature is checked and its subject
 * is read as SessionInfo JSON. Refresh tokens are refused, and the session must still exist in
 * Redis under the access-token key. On success the user is loaded by id and placed in the
 * SecurityContext; each rejection writes a 401 JSON Result and stops the chain. With sliding
 * expiry on, an expired JWT is still accepted while its Redis session lives, and both session keys
 * have their TTLs renewed.
 */
package com.payment.platform.core.security;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.enums.ErrorCode;
import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.response.Result;
import com.payment.platform.common.utils.JwtUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JWT 认证过滤器
 *
 * <ul>
 *   <li>从 Authorization: Bearer <token> 或 ?token= 提取 Token
 *   <li>refresh token 不能用于 API 认证
 *   <li>JWT sub 存 SessionInfo JSON，校验 Redis 会话是否存在
 *   <li>滑动过期开启时，成功后刷新所有 token 键的 TTL
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class JwtAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthFilter.class);

    private final JwtUtils jwtUtils;

    private final UserDetailsServiceImpl userDetailsService;

    private final RedisTemplate<String, Object> redisTemplate;

    private final ObjectMapper objectMapper;

    /**
     * Defaults to true when the property is absent. It decides both whether an expired JWT is
     * rejected outright and whether Redis TTLs are renewed.
     */
    @Value("${jwt.sliding-expire:true}")
    private boolean slidingExpire;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String token = extractToken(request);

        // With no token, the request continues unauthenticated and SecurityConfig decides whether
        // the path needs a login.
        if (token == null) {
            filterChain.doFilter(request, response);
            return;
        }

        Claims expiredClaims = null;

        // 1. 解析 Token（过期不直接拒绝，提取 claims 以识别 refresh_token）
        try {
            // The return value is unused; the call only serves to raise ExpiredJwtException or
            // another error.
            jwtUtils.parseToken(token); // 验证 JWT 结构和签名
        } catch (ExpiredJwtException e) {
            log.debug("JWT 已过期: {}", e.getMessage());
            if (!slidingExpire) {
                writeAuthError(response, ErrorCode.AUTH_EXPIRED);
                return;
            }
            // 滑动过期模式：用过期 JWT 的 claims 识别 refresh_token
            expiredClaims = e.getClaims();
        } catch (Exception e) {
            log.debug("JWT 无效: {}", e.getMessage());
            writeAuthError(response, ErrorCode.AUTH_TOKEN_INVALID);
            return;
        }

        // 2. 提取 claims 并检查是否为 refresh_token
        boolean tokenIsRefresh;
        String sessionInfoJson;
        try {
            if (expiredClaims != null) {
                // 已过期的 token：从过期异常的 claims 中读取 is_refresh
                Boolean isRefresh = expiredClaims.get("is_refresh", Boolean.class);
                // A missing is_refresh claim counts as an access token.
                tokenIsRefresh = isRefresh != null && isRefresh;
                sessionInfoJson = expiredClaims.getSubject();
            } else {
                tokenIsRefresh = jwtUtils.isRefreshToken(token);
                sessionInfoJson = jwtUtils.getSub(token);
            }
        } catch (Exception e) {
            log.debug("解析 token claims 失败: {}", e.getMessage());
            writeAuthError(response, ErrorCode.AUTH_TOKEN_INVALID);
            return;
        }

        // refresh token 不能用于 API 认证
        if (tokenIsRefresh) {
            log.debug("refresh token 不能用于 API 认证");
            writeAuthError(response, ErrorCode.AUTH_ILLEGAL);
            return;
        }

        // 3. 解析 SessionInfo JSON 并校验 access_token 存在（使用前面提取的 sessionInfoJson）
        Long userId;
        try {
            // A blank subject, such as a token issued without SessionInfo, is rejected before JSON
            // parsing.
            if (StrUtil.isBlank(sessionInfoJson)) {
                writeAuthError(response, ErrorCode.AUTH_INVALID);
                return;
            }
            SessionInfo sessionInfo = SessionInfo.fromJson(sessionInfoJson);
            String sessionId = sessionInfo.getSessionId();
            userId = sessionInfo.getUserId();

            if (StrUtil.isBlank(sessionId) || userId == null) {
                writeAuthError(response, ErrorCode.AUTH_INVALID);
                return;
            }

            String redisKey = RedisInitKeyConfig.ACCESS_TOKEN.getKey() + ":" + sessionId;
            Boolean exists = redisTemplate.hasKey(redisKey);
            // Only an explicit false rejects; a null answer from hasKey lets the request through.
            if (Boolean.FALSE.equals(exists)) {
                log.debug("会话已失效: session_id={}", sessionId);
                writeAuthError(response, ErrorCode.AUTH_EXPIRED);
                return;
            }

            // 滑动过期：Redis 会话存在时刷新所有 token 键 TTL
            // 注意：仅在 slidingExpire=true 时执行
            if (slidingExpire) {
                long accessExpireSec = jwtUtils.getAccessTokenExpireSeconds();
                long refreshExpireSec = jwtUtils.getRefreshTokenExpireSeconds();
                redisTemplate.expire(redisKey, Duration.ofSeconds(accessExpireSec));
                redisTemplate.expire(
                        RedisInitKeyConfig.REFRESH_TOKEN.getKey() + ":" + sessionId,
                        Duration.ofSeconds(refreshExpireSec));
            }
        } catch (Exception e) {
            log.debug("解析 session_info 失败: {}", e.getMessage());
            writeAuthError(response, ErrorCode.AUTH_FAILED);
            return;
        }

        // 4. 构建 LoginUser 并注入 SecurityContext
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            LoginUser loginUser = (LoginUser) userDetailsService.loadUserByUserId(userId);
            if (loginUser == null || !loginUser.isEnabled()) {
                log.debug("用户不存在或已停用: userId={}", userId);
                writeAuthError(response, ErrorCode.AUTH_FAILED);
                return;
            }

            UsernamePasswordAuthenticationToken authToken =
                    new UsernamePasswordAuthenticationToken(
                            loginUser, null, loginUser.getAuthorities());
            // The details record the caller's remote address and session id for later use by
            // Spring Security.
            authToken.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
            SecurityContextHolder.getContext().setAuthentication(authToken);
        }

        filterChain.doFilter(request, response);
    }

    /** 手动写入 401 JSON 响应 */
    private void writeAuthError(HttpServletResponse response, ErrorCode errorCode)
            throws IOException {
        // Writes the response directly instead of throwing, so the entry point in SecurityConfig
        // is bypassed and the body carries the ErrorCode's own code and message.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        Result<Void> result = Result.of(errorCode.getCode(), errorCode.getMsg());
        response.getWriter().write(objectMapper.writeValueAsString(result));
    }

    /** 从请求中提取 Token */
    private String extractToken(HttpServletRequest request) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The scheme match ignores case, and substring(7) drops the 7 characters of "bearer "; the
        // header wins over the query parameter.
        if (StringUtils.hasText(header) && header.toLowerCase().startsWith("bearer ")) {
            return header.substring(7);
        }
        String paramToken = request.getParameter("token");
        // 免登录接口的 token 参数是一次性免登录 Token，不是 JWT
        if (StringUtils.hasText(paramToken) && !request.getRequestURI().endsWith("/system/auth/auto-login")) {
            return paramToken;
        }
        return null;
    }
}
