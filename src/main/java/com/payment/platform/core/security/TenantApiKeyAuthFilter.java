/*
 * Authenticates requests to a fixed set of account endpoints using an API key header plus a
 * signature over the JSON body, and answers failures with a 401 JSON error without running the
 * rest of the chain. shouldNotFilter limits the filter to those exact URIs. doFilterInternal
 * checks the headers, loads an enabled key, checks its expiry, parses the body and verifies the
 * signature, then installs a Spring Security authentication for the key's tenant with one fixed
 * permission. From the key lookup onward, each outcome writes a call-log row, and failures while
 * logging or updating lastUsedAt are caught so they never block the request. Signature checking
 * drains the input stream, so the cached body is replayed to downstream handlers.
 */
package com.payment.platform.core.security;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.enums.ErrorCode;
import com.payment.platform.common.response.Result;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.apikey.entity.TenantApiKeyEntity;
import com.payment.platform.module.payment.apikey.entity.TenantApiLogEntity;
import com.payment.platform.module.payment.apikey.mapper.TenantApiKeyMapper;
import com.payment.platform.module.payment.apikey.mapper.TenantApiLogMapper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 多租户 API Key 认证过滤器
 *
 * <p>仅对 OPENAPI_ACCOUNT_PATHS 中的 OpenAPI 账务路径 (含租户转账) 生效, 其他路径直接跳过。</p>
 *
 * <p>认证流程:</p>
 * <ol>
 *   <li>提取 Authorization 头 "ApiKey {apiKey}" 和 Signature 头</li>
 *   <li>查询 API Key 并验证</li>
 *   <li>校验 status 和 expiredAt</li>
 *   <li>读取请求体 JSON → SignatureGenerator.verifySignature</li>
 *   <li>将 tenantId/apiKey 存入 ContentCachingRequestWrapper 属性, 并以 Key 所属租户身份继续处理请求</li>
 *   <li>记录调用日志, 更新 lastUsedAt</li>
 * </ol>
 */
@Component
public class TenantApiKeyAuthFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TenantApiKeyAuthFilter.class);

    /** OpenAPI 平台账务路径 (仅拦截这些路径) */
    private static final String[] OPENAPI_ACCOUNT_PATHS = {
            "/payment/openapi/account/transfer",
            "/payment/openapi/account/transfer/query",
            "/payment/openapi/account/balance/query",
            "/payment/account/tenant/transfer"
    };
    /** API Key 身份拥有的权限 (租户转账接口的 @perm 校验) */
    private static final Set<String> API_KEY_PERMISSIONS = Set.of("module_payment:account:transfer");
    /**
     * The trailing space is part of the prefix and the match is case-sensitive, so "ApiKey" alone
     * or "apikey abc" is treated as a missing key.
     */
    private static final String AUTH_PREFIX = "ApiKey ";

    /**
     * Used both for the key lookup and for writing lastUsedAt back, while the log mapper only
     * inserts call-log rows.
     */
    private final TenantApiKeyMapper apiKeyMapper;
    private final TenantApiLogMapper apiLogMapper;
    private final ObjectMapper objectMapper;

    public TenantApiKeyAuthFilter(TenantApiKeyMapper apiKeyMapper,
                                   TenantApiLogMapper apiLogMapper,
                                   ObjectMapper objectMapper) {
        this.apiKeyMapper = apiKeyMapper;
        this.apiLogMapper = apiLogMapper;
        this.objectMapper = objectMapper;
    }

    /**
     * Matching is exact and case-sensitive against getRequestURI, which includes any context path
     * but not the query string, so "/payment/openapi/account/transfer/" with a trailing slash is
     * not filtered.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // 仅拦截 OpenAPI 账务路径
        String path = request.getRequestURI();
        for (String p : OPENAPI_ACCOUNT_PATHS) {
            if (path.equals(p)) return false;
        }
        return true;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                     HttpServletResponse response,
                                     FilterChain filterChain)
            throws ServletException, IOException {

        // Passed to every logApiCall so each logged row carries the elapsed time since the filter
        // started.
        long startTime = System.currentTimeMillis();
        // Headers are read from the wrapper, and the same wrapper is later read for the body and
        // replayed, so the body bytes end up in its cache.
        ContentCachingRequestWrapper wrappedRequest = wrapRequest(request);

        // ===== 1. 提取 API Key 和 Signature =====
        String apiKey = extractApiKey(wrappedRequest);
        // A missing or malformed header is rejected before any database access, so no call-log row
        // is written for it.
        if (apiKey == null) {
            writeAuthError(response, ErrorCode.AUTH_FAILED.getCode(),
                    "Authorization header required / \u7f3a\u5c11 Authorization \u8bf7\u6c42\u5934");
            return;
        }

        String signature = extractSignature(wrappedRequest);
        if (signature == null) {
            writeAuthError(response, ErrorCode.AUTH_FAILED.getCode(),
                    "Signature header required / \u7f3a\u5c11 Signature \u8bf7\u6c42\u5934");
            return;
        }

        // ===== 2. 查询启用状态的 API Key (尚无租户身份, 以平台身份跨租户查询) =====
        TenantApiKeyEntity keyEntity = TenantRunner.callAs(null, () -> apiKeyMapper.selectOne(
                new LambdaQueryWrapper<TenantApiKeyEntity>()
                        .eq(TenantApiKeyEntity::getApiKey, apiKey)
                        .eq(TenantApiKeyEntity::getStatus, "0")
                        .isNotNull(TenantApiKeyEntity::getTenantId)
        ));

        // No match covers unknown keys, keys whose status is not "0" and keys without a tenant;
        // the log row then has null key and tenant ids.
        if (keyEntity == null) {
            logApiCall(null, null, request, response, 401, startTime);
            writeAuthError(response, ErrorCode.AUTH_FAILED.getCode(),
                    "Invalid API Key / \u65e0\u6548\u7684 API Key");
            return;
        }

        // ===== 3. 校验过期时间 =====
        if (keyEntity.getExpiredAt() != null
                && keyEntity.getExpiredAt().isBefore(OffsetDateTime.now())) {
            // A null expiredAt means the key never expires; an expired key gets AUTH_EXPIRED
            // instead of AUTH_FAILED, but still HTTP 401.
            logApiCall(keyEntity.getId(), keyEntity.getTenantId(),
                    request, response, 401, startTime);
            writeAuthError(response, ErrorCode.AUTH_EXPIRED.getCode(),
                    "API Key expired / API Key \u5df2\u8fc7\u671f");
            return;
        }

        // ===== 4. 读取请求体并验签 =====
        Map<String, Object> requestData = readRequestBody(wrappedRequest);
        // The secret comes from the stored key row; an empty or unparseable body reaches this
        // check as an empty map rather than failing earlier.
        if (!SignatureGenerator.verifySignature(keyEntity.getApiSecret(), requestData, signature)) {
            logApiCall(keyEntity.getId(), keyEntity.getTenantId(),
                    request, response, 401, startTime);
            writeAuthError(response, ErrorCode.AUTH_FAILED.getCode(),
                    "Invalid Signature / \u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25");
            return;
        }

        // ===== 5. 验证通过: 以 Key 所属租户身份继续, 存入属性, 记录日志, 更新 lastUsedAt =====
        UsernamePasswordAuthenticationToken authentication = TenantRunner.authenticationOf(keyEntity.getTenantId());
        ((LoginUser) authentication.getPrincipal()).setPermissions(API_KEY_PERMISSIONS);
        // The principal is cast to LoginUser, and its permission set is replaced with the single
        // transfer permission before installation; TenantInnerInterceptor then reads the key's
        // tenant id from this same context when it filters SQL.
        SecurityContextHolder.getContext().setAuthentication(authentication);
        // The replay wrapper delegates attribute access to this request, so downstream code can
        // read these three attributes by name.
        wrappedRequest.setAttribute("openapi.tenantId", keyEntity.getTenantId());
        wrappedRequest.setAttribute("openapi.apiKey", apiKey);
        wrappedRequest.setAttribute("openapi.apiKeyId", keyEntity.getId());

        // This row is written before the chain runs, so its 200 and its response time describe the
        // authentication step, not the handler's eventual response.
        logApiCall(keyEntity.getId(), keyEntity.getTenantId(),
                request, response, 200, startTime);
        // Runs after authentication succeeds; a failed update is logged and does not reject the
        // request.
        updateLastUsed(keyEntity);

        // The original input stream has already been read to the end by readRequestBody, so
        // downstream handlers receive the cached bytes instead.
        filterChain.doFilter(replayBody(wrappedRequest), response);
    }

    // ===== 辅助方法 =====

    private String extractApiKey(HttpServletRequest request) {
        // Example: "ApiKey  abc " yields "abc", while "ApiKey   " and "Bearer abc" both yield
        // null.
        String auth = request.getHeader("Authorization");
        if (StrUtil.isBlank(auth)) return null;
        if (!auth.startsWith(AUTH_PREFIX)) return null;
        String key = auth.substring(AUTH_PREFIX.length()).trim();
        return StrUtil.isBlank(key) ? null : key;
    }

    private String extractSignature(HttpServletRequest request) {
        String sig = request.getHeader("Signature");
        return StrUtil.isBlank(sig) ? null : sig.trim();
    }

    private Map<String, Object> readRequestBody(ContentCachingRequestWrapper request) {
        try {
            // 先读取输入流, 请求体才会进入缓存
            byte[] content = request.getInputStream().readAllBytes();
            // Reading to the end is what fills the wrapper's cache; an empty body yields an
            // immutable empty map.
            if (content.length == 0) return Map.of();
            // A body whose top level is not a JSON object, for example [1,2], cannot bind to a Map
            // and falls into the catch, just like malformed JSON.
            return objectMapper.readValue(content,
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // 请求体解析失败, 作为空 map 处理
            log.debug("\u8bf7\u6c42\u4f53\u975e JSON \u683c\u5f0f, \u8fd4\u56de\u7a7a map: {}", e.getMessage());
            return Map.of();
        }
    }

    /**
     * Any exception, including a failed insert, is caught and logged at warn level, so logging can
     * never change the auth response.
     */
    private void logApiCall(Long apiKeyId, Long tenantId,
                            HttpServletRequest request, HttpServletResponse response,
                            int responseCode, long startTime) {
        try {
            TenantApiLogEntity logEntry = new TenantApiLogEntity();
            logEntry.setApiKeyId(apiKeyId);
            // 设置租户ID
            if (tenantId != null) {
                logEntry.setTenantId(tenantId);
            }
            logEntry.setEndpoint(request.getRequestURI());
            logEntry.setMethod(request.getMethod());
            logEntry.setRequestIp(getClientIp(request));
            logEntry.setResponseCode(responseCode);
            // Example: a start at 1000 ms and a current time of 1042 ms store 42.0.
            float responseTimeMs = System.currentTimeMillis() - startTime;
            logEntry.setResponseTime(responseTimeMs);
            // 不记录请求体
            logEntry.setRequestData(null);
            // tenantId is left unset when null, as on the invalid-key path.
            apiLogMapper.insert(logEntry);
        } catch (Exception e) {
            log.warn("API\u8c03\u7528\u65e5\u5fd7\u8bb0\u5f55\u5931\u8d25: {}", e.getMessage());
        }
    }

    /**
     * The whole entity is written back by id, with lastUsedAt set in memory first.
     */
    private void updateLastUsed(TenantApiKeyEntity entity) {
        try {
            entity.setLastUsedAt(OffsetDateTime.now());
            apiKeyMapper.updateById(entity);
        } catch (Exception e) {
            log.warn("\u66f4\u65b0 last_used_at \u5931\u8d25: {}", e.getMessage());
        }
    }

    private String getClientIp(HttpServletRequest request) {
        String[] headers = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};
        for (String h : headers) {
            String ip = request.getHeader(h);
            if (StrUtil.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * The HTTP status is always 401, and the distinction between failure kinds travels only in the
     * code field of the JSON Result body.
     */
    private void writeAuthError(HttpServletResponse response, int code, String msg) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        Result<Void> result = Result.of(code, msg);
        response.getWriter().write(objectMapper.writeValueAsString(result));
    }

    /** 输入流已被验签读完, 向后续处理重放缓存的请求体 */
    private HttpServletRequest replayBody(ContentCachingRequestWrapper request) {
        // The bytes are captured once, and each getInputStream call wraps them in a fresh stream,
        // so downstream code may read the body more than once.
        byte[] body = request.getContentAsByteArray();
        return new HttpServletRequestWrapper(request) {
            @Override
            public ServletInputStream getInputStream() {
                ByteArrayInputStream in = new ByteArrayInputStream(body);
                return new ServletInputStream() {
                    @Override public int read() { return in.read(); }
                    // The data is in memory, so the stream is always ready and a read listener has
                    // nothing to wait for.
                    @Override public boolean isFinished() { return in.available() == 0; }
                    @Override public boolean isReady() { return true; }
                    @Override public void setReadListener(ReadListener listener) { }
                };
            }

            @Override
            public BufferedReader getReader() {
                // Decodes as UTF-8 whatever charset the request declares.
                return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
            }
        };
    }

    private ContentCachingRequestWrapper wrapRequest(HttpServletRequest request) {
        // Reuses a wrapper created upstream so that its cached content and the attributes set here
        // stay on one object.
        if (request instanceof ContentCachingRequestWrapper wrapper) return wrapper;
        return new ContentCachingRequestWrapper(request);
    }
}
