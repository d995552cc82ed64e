package com.payment.platform.module.task.workflow.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工作流节点类型实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("task_workflow_node_type")
public class WorkflowNodeTypeEntity extends UserBaseEntity {
    /** 名称 */
    private String name;
    /** 节点类型编码（对应工作流节点的 type） */
    private String code;
    /** 执行代码（Groovy 脚本，需定义 handler） */
    private String func;
}
