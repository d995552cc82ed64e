package com.payment.platform.module.system.tenant.tools;

import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.security.LoginUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 平台租户管理接口的权限统一校验工具。
 * <p>
 * 这是一个"平台超管校验"——判断当前用户是否为超级管理员（{@code isSuperuser=true}）
 * 或拥有 {@code ROLE_SUPERUSER} 角色。
 */
public final class TenantAccessUtil {

    private TenantAccessUtil() {
    }

    /**
     * 校验当前用户是否有权限管理平台租户。
     * <p>
     * 仅允许 {@code isSuperuser=true} 或拥有 {@code ROLE_SUPERUSER} 角色的超级管理员操作；
     * 普通租户用户即使已登录也拒绝访问。
     *
     * @throws BusinessException 401 未登录，403 无权限
     */
    public static void ensurePlatformTenantManagement() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) {
            throw new BusinessException(401, "未登录");
        }
        // An anonymous token carries a String principal, so it is treated as not logged in.
        if (!(auth.getPrincipal() instanceof LoginUser loginUser)) {
            throw new BusinessException(401, "未登录");
        }
        // A null flag counts as false. Either the flag or the authority is enough.
        boolean isSuperuser = loginUser.getIsSuperuser() != null && loginUser.getIsSuperuser();
        boolean hasSuperRole = auth.getAuthorities().stream().anyMatch(g -> "ROLE_SUPERUSER".equals(g.getAuthority()));
        if (!isSuperuser && !hasSuperRole) {
            throw new BusinessException(403, "无平台租户管理权限");
        }
    }

    /**
     * 校验目标租户 ID 是否为系统租户（ID 固定为 1）。
     *
     * @param tenantId 目标租户 ID
     * @throws BusinessException 400 系统租户不允许此操作
     */
    public static void ensureNotSystemTenant(Long tenantId) {
        // Long.equals, so a null id passes.
        if (TenantConstants.SYSTEM_TENANT_ID.equals(tenantId)) {
            throw new BusinessException(400, "系统租户不允许此操作");
        }
    }
}
