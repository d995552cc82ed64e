/*
 * MyBatis-Plus mapper giving the generic CRUD and paging operations on pay bill voucher rows.
 */
package com.payment.platform.module.payment.notification.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.notification.entity.PayBillVoucherEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PayBillVoucherMapper extends BaseMapper<PayBillVoucherEntity> {
}
