package com.payment.platform.module.payment.expense.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 支出结构规则表Mapper
 */
@Mapper
public interface ExpenseRuleMapper extends BaseMapper<ExpenseRuleEntity> {
}
