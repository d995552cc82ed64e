/*
 * MyBatis-Plus mapper giving the service basic CRUD on EnterpriseEntity rows, with no custom SQL.
 */
package com.payment.platform.module.payment.enterprise.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface EnterpriseMapper extends BaseMapper<EnterpriseEntity> {
}
