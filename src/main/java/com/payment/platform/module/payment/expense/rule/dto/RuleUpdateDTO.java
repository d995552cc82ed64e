/*
 * Carries a partial rule update. Only the name length is constrained; limits, times and weekdays
 * are taken as sent, with no range or ordering checks here.
 */
package com.payment.platform.module.payment.expense.rule.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * 规则更新请求（部分更新：为 null 的字段保持原值）
 */
@Data
public class RuleUpdateDTO {

    @Schema(description = "关联制度ID")
    private String institutionId;

    @Size(max = 20, message = "规则名称最长20字符")
    @Schema(description = "规则名称")
    private String name;

    @Schema(description = "规则描述")
    private String description;

    /**
     * No check ties maxAmount to minAmount, so min 50 with max 10 still passes.
     */
    @Schema(description = "单笔限额（最大）")
    private BigDecimal maxAmount;

    @Schema(description = "单日限额（最大）")
    private BigDecimal maxDayAmount;

    @Schema(description = "单月限额（最大）")
    private BigDecimal maxMonthAmount;

    @Schema(description = "单笔限额（最小）")
    private BigDecimal minAmount;

    /**
     * Plain strings with no pattern check, so "25:99" passes validation.
     */
    @Schema(description = "有效期起始 (HH:mm)")
    private String validFrom;

    @Schema(description = "有效期截止 (HH:mm)")
    private String validTo;

    @Schema(description = "商户PID")
    private String merchantPid;

    /**
     * No constraint holds entries to 1–7, and duplicates are kept as sent.
     */
    @Schema(description = "适用星期 (1-7, 1=周一)")
    private List<Integer> weekDays;

    /**
     * Reuses the create request's nested time-range type, so create and update bodies share one
     * time-range shape.
     */
    @Schema(description = "适用时间段")
    private List<RuleCreateDTO.TimeRangeDTO> timeRanges;
}
