/*
 * Read-only view of a fund account as returned to API clients. Lombok @Data generates the
 * accessors, and each @Schema description feeds the generated OpenAPI docs. States and types are
 * carried as plain strings, not enums.
 */
package com.payment.platform.module.payment.account.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 资金专户视图对象
 */
@Data
public class AccountVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "企业ID")
    private String enterpriseId;
    @Schema(description = "资金专户号")
    private String accountBookId;
    @Schema(description = "账户名称")
    private String accountName;
    @Schema(description = "账户类型")
    private String accountType;
    @Schema(description = "使用场景")
    private String scene;
    /**
     * Sign status is a free string. The schema text lists the four values clients should expect,
     * but nothing in this class rejects other values.
     */
    @Schema(description = "签约状态: PENDING/AUTHORIZED/AUTHORIZE_FAILED/UNAUTHORIZED")
    private String signStatus;
    @Schema(description = "签约时间")
    private OffsetDateTime signTime;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "状态")
    private String status;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
