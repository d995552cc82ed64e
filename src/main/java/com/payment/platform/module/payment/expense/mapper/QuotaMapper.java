package com.payment.platform.module.payment.expense.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 额度表Mapper
 */
@Mapper
public interface QuotaMapper extends BaseMapper<QuotaEntity> {
}
