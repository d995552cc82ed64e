/*
 * Carries a partial quota update. No field has a constraint annotation, so an empty body passes
 * validation and leaves every column to the null-skipping rule.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * 额度修改请求。id 由路径中的 quota_id 解析后填入；为 null 的字段不会写入数据库。
 */
@Data
public class QuotaUpdateDTO {

    /**
     * Has no constraint, so a value sent in the body passes validation.
     */
    @Schema(description = "主键ID（由路径 quota_id 解析）")
    private Long id;

    /**
     * A null here means no change; a value equal to the stored amount is still a non-null field.
     */
    @Schema(description = "总额度（变化时同步支付宝）")
    private BigDecimal totalAmount;

    @Schema(description = "可用额度")
    private BigDecimal availableAmount;

    @Schema(description = "有效期开始")
    private OffsetDateTime validFrom;

    @Schema(description = "有效期结束")
    private OffsetDateTime validTo;

    @Schema(description = "额度类型")
    private String quotaType;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;
}
