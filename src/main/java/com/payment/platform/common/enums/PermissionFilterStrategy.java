/*
 * Names six permission filtering strategies. Each carries a lowercase snake_case string from
 * getValue; for example, SELF_ONLY gives "self_only".
 */
package com.payment.platform.common.enums;

/**
 * 权限过滤策略
 */
public enum PermissionFilterStrategy {
    /**
     * 数据权限过滤
     */
    DATA_SCOPE("data_scope"),

    /**
     * 基于角色的策略
     */
    ROLE_BASED("role_based"),

    /**
     * 基于部门的策略
     */
    DEPT_BASED("dept_based"),

    /**
     * 仅本人策略
     */
    SELF_ONLY("self_only"),

    /**
     * 用户角色关联表策略
     */
    USER_ROLE("user_role"),

    /**
     * 基于企业的策略
     */
    ENTERPRISE_BASED("enterprise_based");

    private final String value;

    /**
     * Each value is the constant name in lowercase.
     */
    PermissionFilterStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
