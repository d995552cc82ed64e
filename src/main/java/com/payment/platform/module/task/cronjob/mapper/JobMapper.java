package com.payment.platform.module.task.cronjob.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.task.cronjob.entity.JobEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 定时任务Job Mapper
 */
@Mapper
public interface JobMapper extends BaseMapper<JobEntity> { }
