package com.payment.platform.module.task.cronjob.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时任务执行记录实体
 * <p>每次任务运行记录一行，运行状态使用继承的 status 字段</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("task_job")
public class JobEntity extends UserBaseEntity {
    /** 租户ID（调度运行时以该租户身份执行并记录） */
    private Long tenantId;
    /** 任务ID */
    private String jobId;
    /** 任务名称 */
    private String jobName;
    /** 触发方式 */
    private String triggerType;
    /** 执行结果 */
    private String result;
    /** 错误信息 */
    private String error;
    /** 开始时间 */
    private OffsetDateTime startTime;
    /** 结束时间 */
    private OffsetDateTime endTime;
}
