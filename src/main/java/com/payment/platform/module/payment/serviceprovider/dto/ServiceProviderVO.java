/*
 * Response shape for one service provider, with every field described for the OpenAPI schema. The
 * Alipay gateway settings sit beside two hint strings that stand in for the key fields.
 */
package com.payment.platform.module.payment.serviceprovider.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 服务商视图对象。密钥不直接返回，只给出掩码提示。
 */
@Data
public class ServiceProviderVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "UUID")
    private String uuid;
    @Schema(description = "服务商名称")
    private String name;
    @Schema(description = "业务范围标签")
    private String scopeLabel;
    /**
     * Takes the ACTIVE/DISABLED values, and is kept separate from the generic status field further
     * down.
     */
    @Schema(description = "服务商状态: ACTIVE/DISABLED")
    private String providerStatus;
    @Schema(description = "支付宝应用ID")
    private String appId;
    /**
     * Named differently from the entity's appPrivateKey, so a copy that matches property names
     * leaves it null and it has to be set on its own.
     */
    @Schema(description = "应用私钥（掩码）")
    private String appPrivateKeyHint;
    @Schema(description = "支付宝公钥（掩码）")
    private String alipayPublicKeyHint;
    @Schema(description = "网关地址")
    private String serverUrl;
    @Schema(description = "数据格式")
    private String format;
    @Schema(description = "字符集")
    private String charset;
    @Schema(description = "签名类型")
    private String signType;
    /**
     * Sent alongside providerStatus, and the two are not merged.
     */
    @Schema(description = "状态")
    private String status;
    @Schema(description = "描述")
    private String description;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
