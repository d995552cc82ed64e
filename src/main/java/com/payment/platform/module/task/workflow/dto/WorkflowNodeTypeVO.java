/*
 * View of a workflow node type that exposes its name, code and func text on top of the shared
 * BaseVO fields.
 */
package com.payment.platform.module.task.workflow.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工作流节点类型视图对象
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class WorkflowNodeTypeVO extends BaseVO {
    private String name;
    private String code;
    private String func;
}
