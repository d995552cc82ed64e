/*
 * Declares the MyBatis-Plus mapper for workflow definitions, inheriting generic CRUD and paging
 * from BaseMapper.
 */
package com.payment.platform.module.task.workflow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.task.workflow.entity.WorkflowEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WorkflowMapper extends BaseMapper<WorkflowEntity> {
}
