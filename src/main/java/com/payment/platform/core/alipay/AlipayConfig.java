/*
 * Binds the settings under the alipay prefix into one Spring bean, with defaults for the gateway,
 * response format, charset, signing method, retries, timeout and rate limit, while the app ID,
 * both keys and the callback addresses have none; isValid reports whether the credentials needed
 * for signing and verification are present.
 */
package com.payment.platform.core.alipay;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 支付宝配置属性
 */
@Data
@Component
@ConfigurationProperties(prefix = "alipay")
public class AlipayConfig {

    /** 支付宝应用 ID */
    private String appId;

    /** 应用私钥 */
    private String appPrivateKey;

    /** 支付宝公钥 */
    private String alipayPublicKey;

    /** 网关地址 */
    private String serverUrl = "https://openapi.alipay.com/gateway.do";

    /** 响应格式 */
    private String format = "JSON";

    /** 字符编码 */
    private String charset = "UTF-8";

    /** 签名方式 */
    private String signType = "RSA2";

    /** 是否沙箱环境 */
    private boolean sandbox = false;

    /** 异步通知地址 */
    private String notifyUrl;

    /** 同步跳转地址 */
    private String returnUrl;

    /** 请求重试次数 */
    private int maxRetries = 3;

    /** 请求超时 */
    private int requestTimeout = 30;

    /** 限流请求数 */
    private int rateLimit = 100;

    /**
     * 检查配置是否有效
     */
    public boolean isValid() {
        // Only the three credentials are checked, a blank string counts as missing, and the notify
        // and return URLs are not checked at all.
        return appId != null && !appId.isBlank()
                && appPrivateKey != null && !appPrivateKey.isBlank()
                && alipayPublicKey != null && !alipayPublicKey.isBlank();
    }
}
