package com.payment.platform.module.task.workflow.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工作流定义实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("task_workflow")
public class WorkflowEntity extends UserBaseEntity {
    /** 名称 */
    private String name;
    /** 节点列表（JSON 数组文本，每个节点含 id、type） */
    private String nodes;
    /** 连线列表（JSON 数组文本，每条连线含 source、target） */
    private String edges;
    /** 工作流状态（draft 草稿 / published 已发布） */
    private String workflowStatus;
}
