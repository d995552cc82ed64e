/*
 * Times each intercepted request and, when it completes, writes one OperationLogEntity with path,
 * method, masked payload, client IP, OS, browser, HTTP status and elapsed time. preHandle stores
 * the start time as a request attribute that afterCompletion reads back, so both must run on the
 * same request. The body payload depends on OperationLogFilter having wrapped the request earlier.
 * Logging is best-effort: failures are caught and only warned about.
 */
package com.payment.platform.core.log;

import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;
import cn.hutool.json.JSONUtil;

import com.payment.platform.module.system.log.entity.OperationLogEntity;
import com.payment.platform.module.system.log.mapper.OperationLogMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;

/**
 * 操作日志拦截器：每个被拦截的请求写入一条 sys_log 记录
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OperationLogInterceptor implements HandlerInterceptor {

    /**
     * The attribute key is prefixed with the class name so it cannot clash with other request
     * attributes.
     */
    private static final String START_TIME = OperationLogInterceptor.class.getName() + ".start";

    /** 日志类型：1 登录，2 操作 */
    private static final int TYPE_LOGIN = 1;
    private static final int TYPE_OPERATION = 2;

    /** 键名含 pwd / password 的值（含参数表的 ["..."] 形式） */
    private static final Pattern PASSWORD_VALUE =
            Pattern.compile("(\"[^\"]*(?:pwd|password)[^\"]*\"\\s*:\\s*\\[?\\s*)\"[^\"]*\"");

    private final OperationLogMapper operationLogMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START_TIME, System.currentTimeMillis());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) {
        try {
            Long start = (Long) request.getAttribute(START_TIME);
            String path = request.getRequestURI();
            OperationLogEntity entity = new OperationLogEntity();
            // Paths starting with /system/auth/login are logged as type 1 (login); every other
            // path is logged as type 2.
            entity.setType(path.startsWith("/system/auth/login") ? TYPE_LOGIN : TYPE_OPERATION);
            entity.setRequestPath(path);
            entity.setRequestMethod(request.getMethod());
            entity.setRequestPayload(payload(request));
            entity.setRequestIp(clientIp(request));
            String userAgent = request.getHeader("User-Agent");
            // Without a User-Agent header, OS and browser stay null. Otherwise Hutool parses the
            // header, and any part it cannot identify stays null.
            if (userAgent != null) {
                UserAgent ua = UserAgentUtil.parse(userAgent);
                entity.setRequestOs(ua.getOs() != null ? ua.getOs().getName() : null);
                entity.setRequestBrowser(ua.getBrowser() != null ? ua.getBrowser().getName() : null);
            }
            // This is the HTTP status of the response, not the code inside a Result body.
            entity.setResponseCode(response.getStatus());
            // Start 1000 and end 1250 give "250ms". A null start makes this line throw, which ends
            // in the warning below.
            entity.setProcessTime((System.currentTimeMillis() - start) + "ms");
            operationLogMapper.insert(entity);
        } catch (Exception e) {
            // Only the message is logged, and the request's response is not affected.
            log.warn("写入操作日志失败: {}", e.getMessage());
        }
    }

    /** 请求参数，无参数时为 JSON 请求体（由 OperationLogFilter 缓存）；密码类字段打码 */
    private String payload(HttpServletRequest request) {
        String payload = null;
        // Query or form parameters take precedence over the body. Hutool serializes the map of
        // names to value arrays, for example {"page":["1"]}.
        if (!request.getParameterMap().isEmpty()) {
            payload = JSONUtil.toJsonStr(request.getParameterMap());
        } else {
            // Searches through any request wrappers for the caching wrapper; the result is null
            // when OperationLogFilter did not wrap this request.
            ContentCachingRequestWrapper cached = WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
            // An empty cache, meaning no body or a body the handler never read, leaves payload
            // null.
            if (cached != null && cached.getContentAsByteArray().length > 0) {
                payload = cached.getContentAsString();
            }
        }
        // Replaces only the quoted value after a key containing pwd or password and keeps the key
        // through group 1. {"password":"abc"} becomes {"password":"******"}, and the parameter
        // form {"pwd":["x"]} becomes {"pwd":["******"]}.
        return payload == null ? null : PASSWORD_VALUE.matcher(payload).replaceAll("$1\"******\"");
    }

    private String clientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank()) {
            // Takes the first comma-separated X-Forwarded-For entry, so "client, proxy1" gives
            // "client". Without that header, the socket's remote address is used.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
