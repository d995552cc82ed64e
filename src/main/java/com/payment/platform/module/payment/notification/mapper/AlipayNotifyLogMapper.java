/*
 * MyBatis-Plus mapper that gives the generic insert, select and paging operations on Alipay
 * notification log rows.
 */
package com.payment.platform.module.payment.notification.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.notification.entity.AlipayNotifyLogEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AlipayNotifyLogMapper extends BaseMapper<AlipayNotifyLogEntity> {
}
