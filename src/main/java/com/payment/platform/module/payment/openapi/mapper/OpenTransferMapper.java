/*
 * Registers a MyBatis mapper whose create, read, update and delete operations for
 * OpenTransferEntity all come from BaseMapper.
 */
package com.payment.platform.module.payment.openapi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.openapi.entity.OpenTransferEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OpenTransferMapper extends BaseMapper<OpenTransferEntity> {

}
