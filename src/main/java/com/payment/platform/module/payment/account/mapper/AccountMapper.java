package com.payment.platform.module.payment.account.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.account.entity.AccountEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 账户信息Mapper
 */
@Mapper
public interface AccountMapper extends BaseMapper<AccountEntity> {

}
