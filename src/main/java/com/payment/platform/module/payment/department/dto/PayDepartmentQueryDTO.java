/*
 * Optional department filters. PayDepartmentService.getPage ignores blank values, matches the name
 * with LIKE, and matches the other fields exactly.
 */
package com.payment.platform.module.payment.department.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 部门查询 DTO（字段均可选）
 */
@Data
public class PayDepartmentQueryDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "部门名称（模糊）")
    private String departmentName;

    @Schema(description = "部门编码")
    private String departmentCode;

    /**
     * This holds the parent's Alipay department id, not its local primary key.
     */
    @Schema(description = "父部门ID")
    private String parentDepartmentId;

    @Schema(description = "状态")
    private String status;
}
