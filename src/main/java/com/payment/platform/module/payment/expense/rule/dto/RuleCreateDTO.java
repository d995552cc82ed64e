/*
 * Carries the request body for creating an expense rule, with Bean Validation checks on the
 * institution ID and rule name and Lombok-generated accessors on both classes.
 */
package com.payment.platform.module.payment.expense.rule.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * 规则创建请求
 */
@Data
public class RuleCreateDTO {

    /**
     * Rejects null, empty and whitespace-only values.
     */
    @NotBlank(message = "制度ID不能为空")
    @Schema(description = "关联制度ID")
    private String institutionId;

    /**
     * A blank name fails NotBlank, and a 21-character name fails Size.
     */
    @NotBlank(message = "规则名称不能为空")
    @Size(max = 20, message = "规则名称最长20字符")
    @Schema(description = "规则名称")
    private String name;

    @Schema(description = "规则描述")
    private String description;

    /**
     * 规则条件 JSON（推荐使用此字段统一传递条件，代替下方的扁平字段）
     */
    @Deprecated
    @Schema(description = "规则条件 JSON（推荐使用此字段统一传递条件，代替下方的扁平字段）")
    private String conditionInfo;

    /**
     * None of the four amount limits has a constraint, so any value, including null, passes
     * validation here.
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
     * The HH:mm form comes only from the description; no annotation checks it.
     */
    @Schema(description = "有效期起始 (HH:mm)")
    private String validFrom;

    @Schema(description = "有效期截止 (HH:mm)")
    private String validTo;

    @Schema(description = "商户PID")
    private String merchantPid;

    /**
     * No annotation enforces the 1-7 range.
     */
    @Schema(description = "适用星期 (1-7, 1=周一)")
    private List<Integer> weekDays;

    @Schema(description = "适用时间段")
    private List<TimeRangeDTO> timeRanges;

    /**
     * 时间段
     */
    @Data
    public static class TimeRangeDTO {
        /**
         * Both times are unchecked strings.
         */
        @Schema(description = "开始时间 (HH:mm)")
        private String startTime;

        @Schema(description = "结束时间 (HH:mm)")
        private String endTime;
    }
}
