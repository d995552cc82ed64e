/*
 * Gives MyBatis-Plus access to PayDepartmentEntity rows; BaseMapper supplies the standard CRUD
 * methods and @Mapper registers the interface for scanning.
 */
package com.payment.platform.module.payment.department.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.department.entity.PayDepartmentEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PayDepartmentMapper extends BaseMapper<PayDepartmentEntity> {
}
