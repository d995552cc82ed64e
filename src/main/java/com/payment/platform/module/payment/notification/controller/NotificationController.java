/*
 * Receives inbound Alipay form notifications at /payment/notify/alipay. It collapses the request
 * parameters into a single-valued map and runs the service's verify-and-dispatch step with a null
 * tenant through TenantRunner. The service's string result is returned unchanged as the plain-text
 * response body. A separate GET endpoint reports liveness.
 */
package com.payment.platform.module.payment.notification.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.notification.service.NotificationService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 支付宝通知接入（无需登录，见 SecurityConfig 白名单）
 */
@RestController
@RequestMapping("/payment/notify")
@RequiredArgsConstructor
public class NotificationController {

    /**
     * Injected through the Lombok-generated constructor for the final field.
     */
    private final NotificationService notificationService;

    /**
     * 接收支付宝消息通知（application/x-www-form-urlencoded），原样应答 success / fail。
     * <p>
     * 通知没有登录用户，以平台系统身份处理，才能看到各租户的转账、企业、员工、账单与额度。
     */
    @PostMapping(value = "/alipay", produces = MediaType.TEXT_PLAIN_VALUE)
    public String alipay(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();
        // Keeps only the first value of each parameter, so a repeated key loses later values. A
        // key with an empty value array maps to null.
        request.getParameterMap().forEach((k, v) -> params.put(k, v != null && v.length > 0 ? v[0] : null));
        // The service's return string becomes the text/plain body, so its exact text is what the
        // notifier receives.
        return TenantRunner.callAs(null, () -> notificationService.verifyAndDispatch(params));
    }

    /** 健康检查：通知接口可用 */
    @GetMapping("/health")
    public Result<String> health() {
        // Returns a constant "UP" without touching the notification service.
        return Result.ok("UP");
    }
}
