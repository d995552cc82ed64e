package com.payment.platform.module.task.cronjob.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.task.cronjob.entity.NodeEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 定时任务Node Mapper
 */
@Mapper
public interface NodeMapper extends BaseMapper<NodeEntity> { }
