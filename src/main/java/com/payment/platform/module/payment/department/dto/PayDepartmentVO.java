/*
 * Department response filled by copying same-named properties from PayDepartmentEntity with
 * BeanUtil.copyProperties.
 */
package com.payment.platform.module.payment.department.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 部门视图对象
 */
@Data
public class PayDepartmentVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "企业ID")
    private String enterpriseId;
    /**
     * This is the Alipay department id. Children refer to this value in parentDepartmentId.
     */
    @Schema(description = "支付宝部门ID")
    private String departmentId;
    @Schema(description = "部门名称")
    private String departmentName;
    @Schema(description = "部门编码")
    private String departmentCode;
    /**
     * This is the parent's Alipay department id, not the local id.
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
    @Schema(description = "描述")
    private String description;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
