/*
 * Holds one recorded change to a quota, with the amount changed and the balances before and after
 * it, as a bean whose accessors, equals, hashCode and toString come from Lombok's @Data.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * The generated equals compares every field, and BigDecimal equality counts scale, so 5.0 and 5.00
 * make two logs unequal.
 */
@Data
public class QuotaChangeLogVO {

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

    @Schema(description = "额度ID")
    private String quotaId;

    @Schema(description = "员工ID")
    private String employeeId;

    @Schema(description = "机构ID")
    private String institutionId;

    @Schema(description = "变更类型")
    private String changeType;

    @Schema(description = "优惠券名称")
    private String couponName;

    @Schema(description = "变更金额")
    private BigDecimal changeAmount;

    /**
     * No rule here ties beforeAmount, changeAmount and afterAmount together; each holds whatever
     * is set.
     */
    @Schema(description = "变更前金额")
    private BigDecimal beforeAmount;

    @Schema(description = "变更后金额")
    private BigDecimal afterAmount;

    @Schema(description = "变更说明")
    private String changeDesc;


}
