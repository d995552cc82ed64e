package com.payment.platform.module.payment.points.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 积分账户（pay_points），每个租户一个账户；余额只通过 PointsMapper 的原子 SQL 增减。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_points")
public class PointsEntity extends PaymentEnterpriseBaseEntity {

    /** 积分余额 */
    private BigDecimal points;

    /** 规则 */
    private String rule;

    /** 扩展信息 */
    private String extInfo;
}
