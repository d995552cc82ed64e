package com.payment.platform.module.payment.expense.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.expense.entity.ExpenseInstitutionEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 支出结构机构表 Mapper
 */
@Mapper
public interface ExpenseInstitutionMapper extends BaseMapper<ExpenseInstitutionEntity> {
}
