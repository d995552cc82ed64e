package com.payment.platform.module.system.dict.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.dict.entity.DictDataEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 字典数据 Mapper
 */
@Mapper
public interface DictDataMapper extends BaseMapper<DictDataEntity> {
}
