/*
 * Gives GenTableColumnEntity the generic MyBatis-Plus CRUD methods by extending BaseMapper, with
 * no custom queries declared.
 */
package com.payment.platform.module.generator.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.generator.entity.GenTableColumnEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface GenTableColumnMapper extends BaseMapper<GenTableColumnEntity> {
}
