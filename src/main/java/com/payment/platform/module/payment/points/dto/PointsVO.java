/*
 * Read model for a points account. It shows the current balance with rule, extra info, status and
 * audit times.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 积分账户视图
 */
@Data
public class PointsVO {

    @Schema(description = "主键ID")
    private Long id;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    /**
     * BigDecimal keeps fractional points, e.g. 10.50, exact.
     */
    @Schema(description = "积分余额")
    private BigDecimal points;

    @Schema(description = "规则")
    private String rule;

    @Schema(description = "扩展信息")
    private String extInfo;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
