/*
 * MyBatis mapper that inherits MyBatis-Plus CRUD operations for OpenConfEntity from BaseMapper and
 * declares no custom queries.
 */
package com.payment.platform.module.payment.openapi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.openapi.entity.OpenConfEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OpenConfMapper extends BaseMapper<OpenConfEntity> {
}
