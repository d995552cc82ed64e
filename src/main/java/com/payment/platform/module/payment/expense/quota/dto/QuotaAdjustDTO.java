/*
 * Request body for moving a quota to a target amount. Only amount is validated as non-null;
 * couponName and changeDesc may be left empty.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class QuotaAdjustDTO {
    @NotNull(message = "目标额度金额不能为空")
    @Schema(description = "目标额度金额（绝对值，系统自动计算差额后调支付宝 ADD/DEDUCT）")
    private BigDecimal amount;

    @Schema(description = "优惠券名称")
    private String couponName;

    @Schema(description = "调整说明")
    private String changeDesc;
}
