/*
 * Read model for one points record. It shows the change amount, the balance after the change and
 * the business reference for one employee.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 积分记录视图
 */
@Data
public class PointsRecordVO {

    @Schema(description = "主键ID")
    private Long id;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "员工ID")
    private String employeeId;

    /**
     * Pairs with type to give the direction of the change.
     */
    @Schema(description = "变动积分")
    private BigDecimal points;

    /**
     * Balance as of this record, so consecutive records can be checked against each other.
     */
    @Schema(description = "变动后余额")
    private BigDecimal balance;

    @Schema(description = "流水类型：ADD / DEDUCT")
    private String type;

    @Schema(description = "业务类型")
    private String businessType;

    @Schema(description = "业务ID")
    private String businessId;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
}
