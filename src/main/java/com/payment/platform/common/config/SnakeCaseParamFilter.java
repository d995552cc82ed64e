package com.payment.platform.common.config;

import cn.hutool.core.util.StrUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求参数 snake_case 别名：接口参数统一为 snake_case（如 {@code employee_id}），
 * 为其补充 camelCase 名称（{@code employeeId}），使查询 DTO 的字段绑定能读到它们。
 * 支付宝通知（{@code /payment/notify/}）的表单参与验签，须原样保留，不补别名。
 */
@Component
public class SnakeCaseParamFilter extends OncePerRequestFilter {

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Notify requests skip this filter entirely, so the signed form reaches the handler
        // exactly as sent.
        return request.getRequestURI().startsWith("/payment/notify/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The copy keeps every original parameter in its original order, and aliases are appended
        // after them.
        Map<String, String[]> params = new LinkedHashMap<>(request.getParameterMap());
        boolean added = false;
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            // putIfAbsent never overwrites a name the client already sent. For example,
            // employee_id adds employeeId only when employeeId is absent. added turns true once
            // any alias is new.
            if (e.getKey().contains("_")) {
                added |= params.putIfAbsent(StrUtil.toCamelCase(e.getKey()), e.getValue()) == null;
            }
        }
        // With no new alias, the original request is passed on unwrapped.
        if (!added) {
            chain.doFilter(request, response);
            return;
        }
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                String[] values = params.get(name);
                // Follows the servlet contract: returns the first value, or null when the name is
                // missing or has no values.
                return values == null || values.length == 0 ? null : values[0];
            }

            @Override
            public Map<String, String[]> getParameterMap() {
                // Read-only view, so callers cannot change the parameter map through it.
                return Collections.unmodifiableMap(params);
            }

            @Override
            public Enumeration<String> getParameterNames() {
                return Collections.enumeration(params.keySet());
            }

            @Override
            public String[] getParameterValues(String name) {
                return params.get(name);
            }
        }, response);
    }
}
