/*
 * MyBatis-Plus mapper that ApikeyService uses to page TenantApiLogEntity rows for the call log
 * listing.
 */
package com.payment.platform.module.payment.apikey.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.apikey.entity.TenantApiLogEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TenantApiLogMapper extends BaseMapper<TenantApiLogEntity> {
}
