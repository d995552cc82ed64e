/*
 * Carries one issue batch out to API callers. Lombok @Data generates getters, setters, equals,
 * hashCode and toString for every field, and each @Schema supplies that field's OpenAPI
 * description.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@Data
public class IssueBatchVO {
    @Schema(description = "主键ID")
    private Long id;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    /**
     * Kept separate from id: id is the local primary key, while this holds the batch identifier
     * returned by Alipay.
     */
    @Schema(description = "发放批次ID(支付宝返回)")
    private String issueBatchId;

    @Schema(description = "批次号")
    private String batchNo;

    @Schema(description = "机构ID")
    private String institutionId;

    @Schema(description = "发放名称")
    private String issueName;

    @Schema(description = "额度类型")
    private String quotaType;

    @Schema(description = "分摊模式")
    private String shareMode;

    @Schema(description = "总笔数")
    private Integer totalCount;

    @Schema(description = "总金额")
    private BigDecimal totalAmount;

    /**
     * The effective window's start and end keep their UTC offset as OffsetDateTime rather than
     * plain dates.
     */
    @Schema(description = "生效开始日期")
    private OffsetDateTime effectiveStartDate;

    @Schema(description = "生效结束日期")
    private OffsetDateTime effectiveEndDate;

    @Schema(description = "发放说明")
    private String issueDesc;
}
