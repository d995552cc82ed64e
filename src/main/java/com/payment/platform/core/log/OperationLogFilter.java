/*
 * Wraps every request in a ContentCachingRequestWrapper ahead of all other filters, so
 * OperationLogInterceptor can read the JSON body after the handler has consumed the stream.
 * OncePerRequestFilter limits this to one wrap per request, even across forwards.
 */
package com.payment.platform.core.log;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 缓存请求体，供操作日志拦截器记录 JSON 请求体
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class OperationLogFilter extends OncePerRequestFilter {

    /** 请求体缓存上限（字节） */
    private static final int PAYLOAD_LIMIT = 10000;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The wrapper copies bytes only as downstream code reads them and stops caching after
        // 10000. A body that is never read, or the part past the limit, never reaches the log.
        chain.doFilter(new ContentCachingRequestWrapper(request, PAYLOAD_LIMIT), response);
    }
}
