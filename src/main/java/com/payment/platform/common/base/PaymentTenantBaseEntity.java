package com.payment.platform.common.base;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 支付租户基础实体类：增加租户ID
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class PaymentTenantBaseEntity extends PaymentBaseEntity {

    /** 租户ID */
    private Long tenantId;
}
