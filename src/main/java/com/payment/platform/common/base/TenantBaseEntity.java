package com.payment.platform.common.base;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户基础实体类：在 {@link BaseEntity} 上增加租户ID
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class TenantBaseEntity extends BaseEntity {

    /** 租户ID */
    private Long tenantId;
}
