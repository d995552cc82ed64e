package com.payment.platform.module.task.cronjob.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时任务节点实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("task_node")
public class NodeEntity extends UserBaseEntity {
    /** 租户ID（调度运行时以该租户身份执行并记录） */
    private Long tenantId;
    /** 名称 */
    private String name;
    /** 节点编码 */
    private String code;
    /** 任务存储 */
    private String jobstore;
    /** 执行器 */
    private String executor;
    /** 触发器 */
    private String trigger;
    /** 触发器参数 */
    private String triggerArgs;
    /** 任务函数 */
    private String func;
    /** 函数参数 */
    private String args;
    /** 函数参数kwargs */
    private String kwargs;
    /** 是否合并执行 */
    private Boolean coalesce;
    /** 最大实例数 */
    private Integer maxInstances;
    /** 开始时间 */
    private String startDate;
    /** 结束时间 */
    private String endDate;
}
