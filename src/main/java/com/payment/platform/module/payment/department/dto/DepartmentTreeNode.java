/*
 * One node of the department tree built by PayDepartmentService.buildTree. Nodes link to each
 * other through the Alipay department id and parentDepartmentId, not through the local id.
 */
package com.payment.platform.module.payment.department.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 部门树节点
 */
@Data
public class DepartmentTreeNode {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "支付宝部门ID")
    private String departmentId;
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
    @Schema(description = "状态")
    private String status;
    /**
     * The list starts empty, so leaf nodes serialise as [] and callers can add children without a
     * null check. buildTree also sets a fresh list on every node it creates.
     */
    @Schema(description = "子部门")
    private List<DepartmentTreeNode> children = new ArrayList<>();
}
