package com.payment.platform.module.payment.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.account.entity.DepositEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 充值Mapper
 */
@Mapper
public interface DepositMapper extends BaseMapper<DepositEntity> {

}
