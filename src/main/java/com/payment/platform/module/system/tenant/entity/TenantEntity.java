package com.payment.platform.module.system.tenant.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_tenant")
public class TenantEntity extends BaseEntity {

    /** 租户名称 */
    private String name;

    /** 租户编码（同时作为初始管理员账号） */
    private String code;
}
