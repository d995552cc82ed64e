package com.payment.platform.common.base;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 支付企业基础实体类：增加支付宝企业ID
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class PaymentEnterpriseBaseEntity extends PaymentTenantBaseEntity {

    /** 企业ID（支付宝 enterprise_id） */
    private String enterpriseId;
}
