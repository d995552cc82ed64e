/*
 * Gives MyBatis-Plus CRUD access to ServiceProviderEntity, with every query coming from inherited
 * BaseMapper methods.
 */
package com.payment.platform.module.payment.serviceprovider.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.serviceprovider.entity.ServiceProviderEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ServiceProviderMapper extends BaseMapper<ServiceProviderEntity> {
}
