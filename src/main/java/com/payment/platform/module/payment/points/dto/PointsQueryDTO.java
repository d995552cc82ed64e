/*
 * Holds optional points-account filters by enterprise, status and tenant.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 积分账户查询DTO（字段均可选）
 */
@Data
public class PointsQueryDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "租户ID")
    private Long tenantId;
}
