/*
 * MyBatis-Plus mapper that gives TenantService generic CRUD, existence checks and paged selects
 * over tenant rows.
 */
package com.payment.platform.module.system.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.tenant.entity.TenantEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TenantMapper extends BaseMapper<TenantEntity> {
}
