/*
 * Carries the body of a quota-create request. Lombok @Data generates the accessors. The constraint
 * annotations are enforced only when the caller validates the object, and they require an employee
 * ID and a total amount.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * 额度创建请求（仅写本地表）
 */
@Data
public class QuotaCreateDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @NotBlank(message = "员工ID不能为空")
    @Schema(description = "员工ID")
    private String employeeId;

    @Schema(description = "机构ID")
    private String institutionId;

    @Schema(description = "外部业务号（为空时自动生成）")
    private String outBizNo;

    @NotNull(message = "总额度不能为空")
    @Schema(description = "总额度")
    private BigDecimal totalAmount;

    /**
     * Has no constraint of its own and is not compared with totalAmount here.
     */
    @Schema(description = "可用额度（为空时等于总额度）")
    private BigDecimal availableAmount;

    @Schema(description = "有效期开始")
    private OffsetDateTime validFrom;

    @Schema(description = "有效期结束")
    private OffsetDateTime validTo;

    @Schema(description = "额度类型")
    private String quotaType;

    @Schema(description = "目标类型")
    private String targetType;

    @Schema(description = "目标ID")
    private String targetId;

    /**
     * Plain text rather than QuotaStatus, so any string gets past validation.
     */
    @Schema(description = "状态（为空时为 QUOTA_ACTIVE）")
    private String status;

    @Schema(description = "描述")
    private String description;
}
