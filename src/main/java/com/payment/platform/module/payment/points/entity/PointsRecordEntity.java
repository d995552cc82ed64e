package com.payment.platform.module.payment.points.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 积分流水记录（pay_points_record），每次增减积分写一条。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_points_record")
public class PointsRecordEntity extends PaymentEnterpriseBaseEntity {

    /** 员工ID */
    private String employeeId;

    /** 变动积分（正数，方向见 type） */
    private BigDecimal points;

    /** 变动后余额 */
    private BigDecimal balance;

    /** 流水类型：ADD / DEDUCT */
    private String type;

    /** 业务类型：RECHARGE / TRANSFER */
    private String businessType;

    /** 业务ID */
    private String businessId;

    /** 备注 */
    private String remark;
}
