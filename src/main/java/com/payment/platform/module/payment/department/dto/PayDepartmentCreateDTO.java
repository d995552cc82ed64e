/*
 * Holds the JSON body for creating a department; Lombok @Data generates its accessors, and the two
 * @NotBlank fields reject null, empty or whitespace-only values when the controller validates with
 * @Valid.
 */
package com.payment.platform.module.payment.department.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 部门创建 DTO
 */
@Data
public class PayDepartmentCreateDTO {

    @NotBlank(message = "部门名称不能为空")
    @Schema(description = "部门名称")
    private String departmentName;

    @Schema(description = "部门编码")
    private String departmentCode;

    @Schema(description = "父部门ID")
    private String parentDepartmentId;

    @Schema(description = "排序号")
    private Integer sortOrder;

    @Schema(description = "负责人员工ID")
    private String leaderEmployeeId;

    @Schema(description = "负责人姓名")
    private String leaderEmployeeName;

    @NotBlank(message = "企业ID不能为空")
    @Schema(description = "企业ID")
    private String enterpriseId;

    /**
     * The NORMAL default is only schema documentation; the field stays null unless the client
     * sends a value.
     */
    @Schema(description = "状态", defaultValue = "NORMAL")
    private String status;
}
