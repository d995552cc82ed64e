/*
 * MyBatis-Plus mapper giving ApikeyService the generic CRUD and paging calls for
 * TenantApiKeyEntity rows.
 */
package com.payment.platform.module.payment.apikey.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.apikey.entity.TenantApiKeyEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TenantApiKeyMapper extends BaseMapper<TenantApiKeyEntity> {
}
