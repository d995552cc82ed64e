/*
 * MyBatis-Plus mapper that gives the operation log service generic CRUD and paged queries over
 * operation log rows.
 */
package com.payment.platform.module.system.log.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.log.entity.OperationLogEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OperationLogMapper extends BaseMapper<OperationLogEntity> {}
