/*
 * View of one scheduled-task run record: which job ran, its name and trigger type, the result or
 * error text, and the start and end times.
 */
package com.payment.platform.module.task.cronjob.dto;

import com.payment.platform.common.dto.BaseVO;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时任务执行记录视图对象
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class JobVO extends BaseVO {
    private String jobId;
    private String jobName;
    private String triggerType;
    private String result;
    private String error;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
