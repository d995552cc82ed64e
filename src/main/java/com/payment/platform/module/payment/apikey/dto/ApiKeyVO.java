/*
 * Response shape for an API key, carrying the key, its secret, callback address, expiry time, last
 * use time and status. Per the class note, the secret is in plain text only in the create
 * response.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * API Key 视图对象。apiSecret 仅在创建时返回明文，其余接口为掩码。
 */
@Data
public class ApiKeyVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "UUID")
    private String uuid;
    @Schema(description = "租户ID")
    private Long tenantId;
    @Schema(description = "API Key")
    private String apiKey;
    /**
     * This class holds whatever value the caller sets. No masking of the secret happens here.
     */
    @Schema(description = "签名密钥（仅创建时返回明文）")
    private String apiSecret;
    @Schema(description = "转账结果回调地址")
    private String returnUrl;
    @Schema(description = "过期时间")
    private OffsetDateTime expiredAt;
    @Schema(description = "最近使用时间")
    private OffsetDateTime lastUsedAt;
    /**
     * Status is a string code, with 0 meaning enabled, as in the update DTO.
     */
    @Schema(description = "状态: 0 启用")
    private String status;
    @Schema(description = "描述")
    private String description;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
