/*
 * Partial department update. PayDepartmentService.update copies only non-null fields, so an empty
 * string still overwrites the stored value.
 */
package com.payment.platform.module.payment.department.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 部门更新 DTO（为空的字段不修改）
 */
@Data
public class PayDepartmentUpdateDTO {

    /**
     * The id is hidden from the docs only; the service uses it to load the row to change.
     */
    @Schema(description = "ID", hidden = true)
    private Long id;

    @Schema(description = "部门名称")
    private String departmentName;

    @Schema(description = "部门编码")
    private String departmentCode;

    /**
     * Name, code and parent are also sent to Alipay before the local save. Sort order, leader and
     * status change only locally.
     */
    @Schema(description = "父部门ID")
    private String parentDepartmentId;

    @Schema(description = "排序号")
    private Integer sortOrder;

    @Schema(description = "负责人员工ID")
    private String leaderEmployeeId;

    @Schema(description = "负责人姓名")
    private String leaderEmployeeName;

    @Schema(description = "状态")
    private String status;
}
