/*
 * Carries a points-account update. All fields are optional.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 积分账户更新请求DTO
 */
@Data
public class PointsUpdateDTO {

    @Digits(integer = 10, fraction = 2)
    @Schema(description = "充值积分（大于0时原子增加并记流水）")
    private BigDecimal points;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "规则")
    private String rule;

    @Schema(description = "扩展信息")
    private String extInfo;
}
