/*
 * Read model for an open transfer record. It maps a third-party order number to an internal
 * business number, along with tenant, enterprise, key, status and audit times.
 */
package com.payment.platform.module.payment.openapi.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 开放转账记录视图对象（三方订单号与内部业务号的映射）
 */
@Data
public class OpenTransferVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "租户ID")
    private Long tenantId;
    @Schema(description = "企业ID")
    private String enterpriseId;
    /**
     * The caller-side order number, kept next to outBizNo so either side can be traced to the
     * other.
     */
    @Schema(description = "三方订单号")
    private String thirdBizNo;
    @Schema(description = "内部订单号")
    private String outBizNo;
    /**
     * Returned in full to the client as a plain string.
     */
    @Schema(description = "API Key")
    private String apiKey;
    @Schema(description = "状态")
    private String status;
    @Schema(description = "描述")
    private String description;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
