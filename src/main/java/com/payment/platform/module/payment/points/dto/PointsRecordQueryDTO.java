/*
 * Holds optional filters for points records by enterprise, employee, type and business type.
 */
package com.payment.platform.module.payment.points.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 积分记录查询DTO（字段均可选）
 */
@Data
public class PointsRecordQueryDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "员工ID")
    private String employeeId;

    /**
     * Plain string with no enumeration check, so values other than ADD or DEDUCT pass validation.
     */
    @Schema(description = "流水类型：ADD / DEDUCT")
    private String type;

    @Schema(description = "业务类型")
    private String businessType;
}
