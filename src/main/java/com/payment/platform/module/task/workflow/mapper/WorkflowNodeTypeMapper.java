/*
 * Declares the MyBatis-Plus mapper for workflow node types, inheriting generic CRUD and paging
 * from BaseMapper unchanged.
 */
package com.payment.platform.module.task.workflow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.task.workflow.entity.WorkflowNodeTypeEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WorkflowNodeTypeMapper extends BaseMapper<WorkflowNodeTypeEntity> {
}
