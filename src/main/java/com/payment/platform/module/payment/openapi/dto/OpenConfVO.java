/*
 * Read model for an open configuration. It returns the Alipay app settings with tenant and audit
 * times, and it has no field for the app's private key.
 */
package com.payment.platform.module.payment.openapi.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 开放配置视图对象（不含应用私钥）
 */
@Data
public class OpenConfVO {
    @Schema(description = "ID")
    private Long id;
    /**
     * Exposes the owning tenant so listings that span tenants can be told apart.
     */
    @Schema(description = "租户ID")
    private Long tenantId;
    @Schema(description = "支付宝应用ID")
    private String appId;
    /**
     * The Alipay public key is returned to clients, unlike the private key.
     */
    @Schema(description = "支付宝公钥")
    private String publicKey;
    /**
     * Returned as stored; nothing in this type fills in a fallback.
     */
    @Schema(description = "网关地址")
    private String gatewayUrl;
    @Schema(description = "数据格式")
    private String format;
    @Schema(description = "字符集")
    private String charset;
    @Schema(description = "签名类型")
    private String signType;
    @Schema(description = "转账结果回调地址")
    private String returnUrl;
    @Schema(description = "状态")
    private String status;
    @Schema(description = "描述")
    private String description;
    /**
     * Audit timestamps carry an offset, so clients get zone-aware values.
     */
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
