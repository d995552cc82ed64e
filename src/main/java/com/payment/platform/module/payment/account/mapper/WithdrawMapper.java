package com.payment.platform.module.payment.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.account.entity.WithdrawEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 提现Mapper
 */
@Mapper
public interface WithdrawMapper extends BaseMapper<WithdrawEntity> {

}
