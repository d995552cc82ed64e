/*
 * Binds properties under the oss prefix into endpoint, credentials and bucket values; as a
 * @Component it can be injected wherever OSS settings are needed.
 */
package com.payment.platform.core.oss;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 阿里云 OSS 配置（oss.*）
 */
@Data
@Component
@ConfigurationProperties(prefix = "oss")
public class OssProperties {

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucket;

    /** 自定义访问域名（为空时使用 bucket.endpoint） */
    private String customDomain;
}
