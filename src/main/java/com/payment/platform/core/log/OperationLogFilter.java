package com.payment.platform.core.log;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 操作日志过滤器：排在 Spring Security 之前，缓存请求体供日志记录；
 * 被过滤器链直接拒绝（如 401）、未到达 DispatcherServlet 的请求也由此写入 sys_log
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@RequiredArgsConstructor
public class OperationLogFilter extends OncePerRequestFilter {

    /** 请求体缓存上限（字节） */
    private static final int PAYLOAD_LIMIT = 10000;

    private final OperationLogInterceptor operationLogInterceptor;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        request.setAttribute(OperationLogInterceptor.START_TIME, System.currentTimeMillis());
        try {
            chain.doFilter(new ContentCachingRequestWrapper(request, PAYLOAD_LIMIT), response);
        } finally {
            if (request.getAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE) == null) {
                operationLogInterceptor.afterCompletion(request, response, null, null);
            }
        }
    }
}
