/*
 * Carries one points change or balance check. Only points is required, and the other fields are
 * optional text.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 积分增减 / 余额校验请求DTO
 */
@Data
public class PointsChangeDTO {

    @NotNull(message = "积分数额不能为空")
    @Digits(integer = 10, fraction = 2)
    @Schema(description = "积分数额")
    private BigDecimal points;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "员工ID")
    private String employeeId;

    /**
     * Left null when omitted; nothing in this type assigns the defaults.
     */
    @Schema(description = "业务类型（增加缺省 RECHARGE，扣减缺省 TRANSFER）")
    private String businessType;

    @Schema(description = "业务ID")
    private String businessId;

    @Schema(description = "备注")
    private String remark;
}
