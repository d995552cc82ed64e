/*
 * Shared tenant module values: the protected system tenant id, the two status codes stored as
 * strings, and the default tenant admin role.
 */
package com.payment.platform.module.system.tenant.tools;

/**
 * 租户模块常量
 */
public final class TenantConstants {

    private TenantConstants() {}

    public static final Long SYSTEM_TENANT_ID = 1L;

    public static final String STATUS_ENABLED = "0";
    public static final String STATUS_DISABLED = "1";

    public static final String DEFAULT_ADMIN_ROLE_NAME = "租户管理员";
    public static final Long DEFAULT_ADMIN_ROLE_ID = 2L;
}
