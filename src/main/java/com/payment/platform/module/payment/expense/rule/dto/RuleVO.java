/*
 * Read model for a rule. It pairs identity fields with amount limits, day and time windows and
 * audit times; conditions come back as typed fields and lists rather than raw JSON.
 */
package com.payment.platform.module.payment.expense.rule.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * 使用规则视图（高级条件从 conditionInfo JSON 展开）
 */
@Data
public class RuleVO {

    /**
     * Local numeric key, distinct from the string ruleId below.
     */
    @Schema(description = "主键ID")
    private Long id;

    @Schema(description = "外部业务号")
    private String outBizNo;

    @Schema(description = "关联制度ID")
    private String institutionId;

    @Schema(description = "规则ID")
    private String ruleId;

    @Schema(description = "规则名称")
    private String name;

    @Schema(description = "规则描述")
    private String description;

    @Schema(description = "状态")
    private String status;

    /**
     * Numeric tenant key, while enterpriseId below is a string business ID.
     */
    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    /**
     * The four limits are BigDecimal, keeping decimal amounts such as 12.50 exact for clients.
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
     * Kept as "HH:mm" text, e.g. "09:00", not as time objects.
     */
    @Schema(description = "有效期起始 (HH:mm)")
    private String validFrom;

    @Schema(description = "有效期截止 (HH:mm)")
    private String validTo;

    @Schema(description = "商户PID")
    private String merchantPid;

    /**
     * Integer day numbers, where 1 is Monday and 7 is Sunday.
     */
    @Schema(description = "适用星期 (1-7, 1=周一)")
    private List<Integer> weekDays;

    /**
     * Uses the nested view type below, not the request-side time-range type.
     */
    @Schema(description = "适用时间段")
    private List<TimeRangeVO> timeRanges;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    /**
     * 时间段
     */
    @Data
    public static class TimeRangeVO {
        /**
         * Start and end are strings, so nothing in this type orders them or rejects an end before
         * the start.
         */
        @Schema(description = "开始时间 (HH:mm)")
        private String startTime;

        @Schema(description = "结束时间 (HH:mm)")
        private String endTime;
    }
}
