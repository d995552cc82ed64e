package com.payment.platform.module.system.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.dict.entity.DictTypeEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 字典类型 Mapper
 */
@Mapper
public interface DictTypeMapper extends BaseMapper<DictTypeEntity> {
}
