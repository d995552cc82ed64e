package com.payment.platform.module.payment.expense.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.expense.entity.QuotaChangeLogEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 额度变更日志表Mapper
 */
@Mapper
public interface QuotaChangeLogMapper extends BaseMapper<QuotaChangeLogEntity> {
}
