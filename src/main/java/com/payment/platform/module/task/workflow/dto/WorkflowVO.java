/*
 * View of a workflow definition: its name, the nodes and edges as raw text, and its
 * workflowStatus, on top of BaseVO.
 */
package com.payment.platform.module.task.workflow.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工作流定义视图对象
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class WorkflowVO extends BaseVO {
    private String name;
    private String nodes;
    private String edges;
    private String workflowStatus;
}
