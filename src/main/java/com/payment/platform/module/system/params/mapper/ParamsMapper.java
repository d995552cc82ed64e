package com.payment.platform.module.system.params.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.params.entity.ParamsEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 系统参数 Mapper
 */
@Mapper
public interface ParamsMapper extends BaseMapper<ParamsEntity> {
}
