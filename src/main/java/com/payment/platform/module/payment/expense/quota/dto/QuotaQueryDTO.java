/*
 * Holds optional quota list filters by employee, institution and status; no field carries a
 * constraint, so an empty body is valid.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 额度查询 DTO（字段均可选）
 */
@Data
public class QuotaQueryDTO {

    @Schema(description = "员工ID")
    private String employeeId;

    @Schema(description = "机构ID")
    private String institutionId;

    @Schema(description = "状态")
    private String status;
}
