package com.payment.platform.module.payment.expense.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.expense.entity.IssueBatchEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 发放批次表Mapper
 */
@Mapper
public interface IssueBatchMapper extends BaseMapper<IssueBatchEntity> {
}
