/*
 * Request body for creating a points account, with Lombok @Data generating its accessors and a
 * validated opening balance.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 积分账户创建请求DTO
 */
@Data
public class PointsCreateDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "租户ID")
    private Long tenantId;

    /**
     * Up to 10 integer digits and 2 decimals are allowed, so 1234567890.12 passes and 0.125 fails;
     * an omitted value starts at zero.
     */
    @Digits(integer = 10, fraction = 2)
    @Schema(description = "积分数额", defaultValue = "0.00")
    private BigDecimal points = BigDecimal.ZERO;

    @Schema(description = "规则")
    private String rule;

    @Schema(description = "扩展信息")
    private String extInfo;
}
